package com.minotia.android.data.audio

/** What a media registration observably achieved. */
data class MediaRegistrationRecord(
    val attempted: Boolean = false,
    val succeeded: Boolean = false,
    val listenIp: String? = null,
    val listenPort: Int? = null,
    val relayPort: Int? = null,
    val codec: String? = null,
    val keyBytes: Int = 0,
    val failure: String? = null,
)
