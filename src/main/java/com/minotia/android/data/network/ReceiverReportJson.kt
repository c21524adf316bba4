package com.minotia.android.data.network

import com.google.gson.annotations.SerializedName

/**
 * A receiver report as the session document carries it.
 *
 * [ageSeconds] is how old the report is; the consumer decides how much age it
 * still reads.
 */
data class ReceiverReportJson(
    @SerializedName("window_seconds") val windowSeconds: Int? = null,
    @SerializedName("network_loss_percent") val networkLossPercent: Double? = null,
    @SerializedName("device_loss_percent") val deviceLossPercent: Double? = null,
    @SerializedName("concealed_percent") val concealedPercent: Double? = null,
    @SerializedName("age_seconds") val ageSeconds: Double? = null,
)
