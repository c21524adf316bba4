package com.minotia.android.data.audio

/**
 * The outcome of one adaptation step.
 */
data class RungDecision(
    val rung: BitrateRung,
    val reason: RungReason,
    val worstNetworkLossPercent: Double?,
    val worstMemberId: String?,
    val talkspurtIndex: Int,
)
