/*
 * Key-derivation parameters that Gson reads from the key_derivation object nested in
 * CallSessionResponse. Every field is nullable, so callers must check each one before use.
 * sessionRand and peerFingerprint stay as raw strings and are not decoded here.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class CallKeyDerivationResponse(
    @SerializedName("version") val version: Int?,
    @SerializedName("label") val label: String?,
    @SerializedName("call_id") val callId: String?,
    @SerializedName("sender") val sender: String?,
    @SerializedName("peer") val peer: String?,
    @SerializedName("session_rand") val sessionRand: String?,
    @SerializedName("key_index") val keyIndex: Int?,
    @SerializedName("peer_fingerprint") val peerFingerprint: String?
)
