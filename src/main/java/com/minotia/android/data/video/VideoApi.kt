package com.minotia.android.data.video

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit interface for the v1 video endpoints.
 */
internal interface VideoApi {

  /** `PUT /video/v1/calls/{call_id}/fingerprint`. */
  @PUT("video/v1/calls/{call_id}/fingerprint")
  suspend fun callFingerprint(
    @Path("call_id") callId: String,
    @Body body: CallFingerprintRequest,
  ): CallFingerprintResponse

  /** `POST /video/v1/calls/{call_id}/session`. */
  @POST("video/v1/calls/{call_id}/session")
  suspend fun callSession(
    @Path("call_id") callId: String,
  ): CallSessionResponse

  /** `POST /video/v1/sessions/{session_id}/end` — end a session. */
  @POST("video/v1/sessions/{session_id}/end")
  suspend fun end(
    @Path("session_id") sessionId: String,
  ): EndResponse

  /** `POST /video/v1/publish`. */
  @POST("video/v1/publish")
  suspend fun publish(@Body request: PublishRequest): PublishResponse

  /** `GET /video/v1/groups/{room_id}/subscribe` — viewer token + publishers. */
  @GET("video/v1/groups/{room_id}/subscribe")
  suspend fun subscribe(
    @Path("room_id") roomId: String,
  ): SubscribeResponse
}
