package com.minotia.android.data.model

/**
 * Emergency state of a channel: who declared it, when and why, and — once
 * cancelled — who cancelled it and when.
 */
data class FloorEmergency(
    val declaredBy: String,
    val declaredAt: Double,
    val reason: String,
    val cancelledBy: String?,
    val cancelledAt: Double?,
    val live: Boolean,
    /** Duration in seconds, if the server supplied it. */
    val durationSeconds: Int?,
)
