/*
 * Gson-mapped description of a publisher, with its session, sender, participant identity, key
 * index, key material and fingerprint, plus a nested refusal under unavailable. Every field is
 * nullable.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class PublisherResponse(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("sender_mc_id") val senderMcId: String?,
    @SerializedName("participant_identity") val participantIdentity: String?,
    @SerializedName("key_index") val keyIndex: Int?,
    @SerializedName("key_material") val keyMaterial: String?,
    @SerializedName("fingerprint") val fingerprint: String?,
    @SerializedName("unavailable") val unavailable: RefusalResponse?,
)
