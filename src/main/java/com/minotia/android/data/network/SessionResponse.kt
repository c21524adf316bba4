/*
 * Gson maps the session reply into endpoints keyed by string plus a SessionAvailability; each
 * stays null when the JSON omits it.
 */
package com.minotia.android.data.network

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("endpoints") val endpoints: Map<String, SessionEndpoint>? = null,
    @SerializedName("reachability") val reachability: SessionAvailability? = null,
)
