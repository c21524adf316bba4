/*
 * Call session details that Gson maps from snake_case JSON keys. They cover call and room
 * identifiers, a LiveKit URL, participant and peer identities, a token, nested key-derivation
 * parameters, publish sources and ICE servers.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable. publishSources and iceServers also default to null when the class is
 * constructed directly from Kotlin.
 */
data class CallSessionResponse(
    @SerializedName("call_id") val callId: String?,
    @SerializedName("room") val room: String?,
    @SerializedName("livekit_url") val livekitUrl: String?,
    @SerializedName("participant_identity") val participantIdentity: String?,
    @SerializedName("peer_mc_id") val peerMcId: String?,
    @SerializedName("peer_identity") val peerIdentity: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("key_derivation") val keyDerivation: CallKeyDerivationResponse?,
    @SerializedName("publish_sources") val publishSources: List<String>? = null,
    @SerializedName("ice_servers") val iceServers: List<IceServerResponse>? = null
)
