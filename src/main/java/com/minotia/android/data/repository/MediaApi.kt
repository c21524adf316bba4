/*
 * Retrofit declarations for media registration: POST and DELETE on the same per-group path add and
 * remove a registration, and a GET reads that group's session.
 */
package com.minotia.android.data.repository

import com.minotia.android.data.network.SessionResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Media registration and session endpoints.
 */
internal interface MediaApi {

    @POST("media/register/{group_id}")
    suspend fun register(
        @Path("group_id") groupId: String,
        @Body body: RegisterBody,
    ): RegisterResponse

    @DELETE("media/register/{group_id}")
    suspend fun unregister(@Path("group_id") groupId: String)

    @GET("media/session/{group_id}")
    suspend fun session(@Path("group_id") groupId: String): SessionResponse
}
