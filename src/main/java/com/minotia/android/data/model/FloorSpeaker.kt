package com.minotia.android.data.model

/** One speaker in the floor snapshot (current talker or queued). */
data class FloorSpeaker(
    val userId: String,
    /** Floor priority. */
    val priority: Int,
)
