package com.minotia.android.data.repository

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Private to this file, so only code here can build a client from it.
 */
private interface FloorEmergencyApi {

    /**
     * No return type, so the reply body is discarded and only failures surface.
     */
    @POST("floor/emergency/cancel")
    suspend fun cancel(@Body body: CancelBody)

    @POST("floor/alert")
    suspend fun alert(@Body body: AlertBody): AlertResponse
}
