package com.minotia.android.service

/** The verdict, with the evidence behind it. */
data class LifeAnalysis(
    val verdict: LifeVerdict,
    /** The longest stretch with no sign of life (ms). */
    val longestGapMillis: Long,
    /** When that longest gap began (ms). Null if no gap. */
    val gapStartedAtMillis: Long?,
    val totalTicks: Int,
    val spanMillis: Long,
)
