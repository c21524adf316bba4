package com.minotia.android.data.network

import com.google.gson.annotations.SerializedName

/**
 * One member's reachability word as the session document carries it;
 * [REACHABILITY_ALIVE] for a responding device.
 */
data class MemberReachabilityJson(
    @SerializedName("state") val state: String? = null,
)
