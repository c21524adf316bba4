package com.minotia.android.data.video

/**
 * The room a video connect joins: a **call** or a **group**.
 */
sealed interface VideoRoomTarget {
  val id: String
  data class Group(override val id: String) : VideoRoomTarget
  data class Call(override val id: String) : VideoRoomTarget

  companion object {
    /**
     * Exactly 32 lowercase hex digits; uppercase hex or any other length classifies as a Group.
     */
    private val CALL_ID = Regex("^call-[0-9a-f]{32}$")

    /** Classify a room/call id. A `call-<32 hex>` id is a call; anything else a group. */
    fun of(id: String): VideoRoomTarget =
      if (CALL_ID.matches(id)) Call(id) else Group(id)
  }
}
