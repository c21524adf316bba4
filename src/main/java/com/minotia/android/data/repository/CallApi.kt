package com.minotia.android.data.repository

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * RPC verbs for the 1:1 call lifecycle under the `floor/call` path.
 */
internal interface CallApi {

    /** Place a call described by [body]. */
    @POST("floor/call")
    suspend fun place(@Body body: PlaceCallBody): JsonObject

    /** Answer the incoming call [callId]. */
    @POST("floor/call/{callId}/accept")
    suspend fun accept(@Path("callId") callId: String): JsonObject

    /** Decline the incoming call [callId]. */
    @POST("floor/call/{callId}/decline")
    suspend fun decline(@Path("callId") callId: String): JsonObject

    /** End the call [callId]. */
    @POST("floor/call/{callId}/end")
    suspend fun end(@Path("callId") callId: String): JsonObject

    /** Renew the call [callId]. */
    @POST("floor/call/{callId}/renew")
    suspend fun renew(@Path("callId") callId: String): JsonObject
}
