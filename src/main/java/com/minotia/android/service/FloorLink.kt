package com.minotia.android.service

/** State of the floor-control link. */
sealed interface FloorLink {
  data object Connected : FloorLink

  /** The link is down and another attempt is scheduled. */
  data class Retrying(
    val attempt: Int,
    val nextDelayMillis: Long,
    val lastRefusal: LinkGiveUpReason? = null,
  ) : FloorLink

  /** Recovery has stopped for the given reason. */
  data class GivenUp(val reason: LinkGiveUpReason) : FloorLink

  /**
   * GivenUp is neither connected nor recovering. Connected and Retrying each satisfy exactly one
   * of the two.
   */
  val isConnected: Boolean get() = this is Connected

  /** Only a retrying link counts as recovering. */
  val isRecovering: Boolean get() = this is Retrying
}
