/*
 * Wraps MediaApi for the media plane: register sends our listen address and codec for a group and
 * turns the reply into a MediaRegistrationResult, unregister removes it, and session returns the
 * raw server response. No call catches errors, so HTTP and network exceptions reach the caller.
 */
package com.minotia.android.data.repository

import com.minotia.android.data.AppConfig
import com.minotia.android.data.model.MediaRegistrationResult
import com.minotia.android.data.model.mediaRegistrationFrom
import com.minotia.android.data.network.ApiClientFactory
import com.minotia.android.data.network.SessionResponse

/**
 * Media-plane registration and session lookup.
 */
class MediaRepository(apiClientFactory: ApiClientFactory) {
    private val api = apiClientFactory.mediaDistribution.create(MediaApi::class.java)

    suspend fun register(
        groupId: String,
        listenIp: String,
        listenPort: Int,
        codec: String,
    ): MediaRegistrationResult {
        // Every registration asks for the same 15-second keepalive interval.
        val response = api.register(
            groupId,
            RegisterBody(
                ip = listenIp,
                port = listenPort,
                codec = codec,
                keepaliveIntervalSeconds = 15.0,
            ),
        )

        // The relay UDP port from AppConfig is passed next to the relayPort the server returned,
        // so mediaRegistrationFrom receives both.
        return mediaRegistrationFrom(
            response.mediaKey,
            response.relayPort,
            response.wireVersion,
            AppConfig.MEDIA_RELAY_UDP_PORT,
            response.relayHost,
        )
    }

    suspend fun unregister(groupId: String) {
        api.unregister(groupId)
    }

    suspend fun session(groupId: String): SessionResponse = api.session(groupId)
}
