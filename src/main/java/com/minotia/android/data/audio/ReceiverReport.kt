package com.minotia.android.data.audio

/**
 * Per-member reception-quality vitals: network and device loss percentages over a window.
 */
data class ReceiverReport(
    val memberId: String,
    val networkLossPercent: Double,
    val deviceLossPercent: Double,
    /** Age of the report in seconds — 0 meaning current. */
    val ageSeconds: Double = 0.0,
    val windowSeconds: Int = 0,
)
