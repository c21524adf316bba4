package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/** Wire shapes for the Floor Control Service. */
internal data class FloorRequestBody(
    @SerializedName("group_id") val groupId: String,
    @SerializedName("priority") val priority: Int
)
