package com.minotia.android.data.network

import okhttp3.Request

/**
 * Builds the OkHttp request for the `/floor/calls` WebSocket.
 *
 * The bearer token rides in the `Authorization` header rather than in the URL.
 */
fun callsHandshakeRequest(wsBaseUrl: String, token: String): Request =
    Request.Builder()
        .url("${wsBaseUrl}floor/calls")
        .header("Authorization", "Bearer $token")
        .build()
