package com.minotia.android.data.network

/**
 * One member's account of how well it heard the talker.
 *
 * [windowSeconds] is the length of the window the figures were taken over.
 *
 * The three percentages are tenths of a percent, kept as integers.
 */
data class ReceiverReportBlock(
    val windowSeconds: Int,
    /** Network loss, tenths of a percent. */
    val networkLossTenths: Int,
    /** Device loss, tenths of a percent. */
    val deviceLossTenths: Int,
    /** Playout time covered by concealment, tenths of a percent. */
    val concealedTenths: Int,
)
