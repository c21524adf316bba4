package com.minotia.android.data.network

import okhttp3.Request

/** Builds the OkHttp request for the floor WebSocket of one group, token in the `Authorization` header. */
fun floorHandshakeRequest(wsBaseUrl: String, groupId: String, token: String): Request =
    Request.Builder()
        .url("${wsBaseUrl}floor/subscribe/$groupId")
        .header("Authorization", "Bearer $token")
        .build()
