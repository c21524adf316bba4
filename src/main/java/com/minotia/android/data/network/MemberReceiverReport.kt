package com.minotia.android.data.network

/** One member's receiver report as read from the session document. */
data class MemberReceiverReport(
    val memberId: String,
    val windowSeconds: Int,
    val networkLossPercent: Double,
    val deviceLossPercent: Double,
    val concealedPercent: Double,
    val ageSeconds: Double,
)
