/*
 * One ICE server entry from JSON, holding a nullable list of URLs with optional username and
 * credential strings.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class IceServerResponse(
    @SerializedName("urls") val urls: List<String>?,
    @SerializedName("username") val username: String?,
    @SerializedName("credential") val credential: String?
)
