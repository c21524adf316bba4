package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/** Wire body for declaring a group alert. [location] is optional. */
internal data class AlertBody(
    @SerializedName("group_id") val groupId: String,
    val reason: String,
    val location: Map<String, Double>?
)
