/*
 * Gson maps the JSON "available" and "reason" fields; either stays null when the field is absent.
 */
package com.minotia.android.data.network

import com.google.gson.annotations.SerializedName

data class SessionAvailability(
    @SerializedName("available") val available: Boolean? = null,
    @SerializedName("reason") val reason: String? = null,
)
