package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Response carrying a group's MIKEY message.
 */
internal data class GroupKeyResponse(
    @SerializedName("mikey_message") val mikeyMessage: String?,
)
