/*
 * Gson-decoded reply that pairs a call's own fingerprint with its peer's identifier and
 * fingerprint. Any key absent from the JSON is read as null.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class CallFingerprintResponse(
    @SerializedName("call_id") val callId: String?,
    @SerializedName("fingerprint") val fingerprint: String?,
    @SerializedName("peer_mc_id") val peerMcId: String?,
    @SerializedName("peer_fingerprint") val peerFingerprint: String?
)
