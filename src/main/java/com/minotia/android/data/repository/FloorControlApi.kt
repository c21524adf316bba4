package com.minotia.android.data.repository

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit service for Floor Control.
 *
 * Internal to the data layer. `heartbeat` returns the observed server
 * state.
 */
internal interface FloorControlApi {
    @POST("floor/request")
    suspend fun requestFloor(
        @Body body: FloorRequestBody,
    ): FloorRequestResponseDto

    @POST("floor/heartbeat")
    suspend fun heartbeat(
        @Body body: FloorHeartbeatBody,
    ): FloorHeartbeatResponseDto

    /**
     * The Unit return discards the response body, but a non-2xx status still throws HttpException.
     */
    @POST("floor/release")
    suspend fun releaseFloor(
        @Body body: FloorReleaseBody,
    )
}
