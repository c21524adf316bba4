/*
 * Gson-mapped reply to a publish call, carrying session, room and participant identifiers, a
 * LiveKit URL and token, nested key-derivation data, ICE server entries and publish sources. Every
 * field is nullable and must be checked before use.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class PublishResponse(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("room") val room: String?,
    @SerializedName("livekit_url") val livekitUrl: String?,
    @SerializedName("participant_identity") val participantIdentity: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("key_derivation") val keyDerivation: KeyDerivationResponse?,
    @SerializedName("ice_servers") val iceServers: List<IceServerResponse>?,
    @SerializedName("publish_sources") val publishSources: List<String>? = null,
)
