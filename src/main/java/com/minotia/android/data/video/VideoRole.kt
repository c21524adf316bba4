package com.minotia.android.data.video

/**
 * What a video participant does in a room: publish, subscribe, or both.
 */
enum class VideoRole {
  /** Publish only. */
  PUBLISH,

  /** Subscribe only. */
  SUBSCRIBE,

  /** Publish and subscribe. */
  PUBLISH_AND_SUBSCRIBE,
  /**
   * Required before members. A new entry neither publishes nor subscribes until listed below.
   */
  ;

  /** True when this role publishes. */
  val publishes: Boolean get() = this == PUBLISH || this == PUBLISH_AND_SUBSCRIBE

  /** True when this role subscribes to other publishers. */
  val subscribes: Boolean get() = this == SUBSCRIBE || this == PUBLISH_AND_SUBSCRIBE
}
