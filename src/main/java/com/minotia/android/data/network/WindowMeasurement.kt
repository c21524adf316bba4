package com.minotia.android.data.network

/**
 * One measurement window: how many RTP packets were expected for the window and
 * the receiver-report block observed over it, if any.
 */
data class WindowMeasurement(
    val expectedPackets: Int,
    val block: ReceiverReportBlock?,
)
