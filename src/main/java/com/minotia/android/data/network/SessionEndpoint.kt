package com.minotia.android.data.network

import com.google.gson.annotations.SerializedName

/**
 * Any field may be null when its key is absent; isReceiveOnly treats a null receive_only as false.
 */
data class SessionEndpoint(
    @SerializedName("receiver_report") val receiverReport: ReceiverReportJson? = null,
    @SerializedName("reachability") val reachability: MemberReachabilityJson? = null,
    @SerializedName("receive_only") val receiveOnly: Boolean? = null,
) {
    /** True only when the server explicitly marks the endpoint receive-only. */
    val isReceiveOnly: Boolean get() = receiveOnly == true
}
