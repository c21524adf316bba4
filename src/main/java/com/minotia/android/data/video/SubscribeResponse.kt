package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

/**
 * Response of `GET /video/v1/groups/{room_id}/subscribe`: the viewer token and the
 * room's current publishers.
 */
internal data class SubscribeResponse(
  @SerializedName("room") val room: String?,
  @SerializedName("livekit_url") val livekitUrl: String?,
  @SerializedName("participant_identity") val participantIdentity: String?,
  @SerializedName("token") val token: String?,
  @SerializedName("publishers") val publishers: List<PublisherResponse>?,
  @SerializedName("ice_servers") val iceServers: List<IceServerResponse>?,
)
