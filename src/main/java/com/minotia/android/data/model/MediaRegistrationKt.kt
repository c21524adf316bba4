@file:JvmName("MediaRegistrationKt")

package com.minotia.android.data.model

import com.minotia.android.R
import com.minotia.android.data.network.PacketAuthException
import com.minotia.android.data.network.WIRE_VERSION
import com.minotia.android.data.network.mediaKeyFromHex
import com.minotia.android.text.uiText

/**
 * Разбирает данные регистрации медиа-сессии.
 *
 * @param mediaKeyHex сессионный media-ключ в hex (опционален).
 * @param relayPort порт медиа-relay; null → [defaultRelayPort].
 * @param wireVersion версия wire-формата сервера; null = без проверки.
 * @param defaultRelayPort порт медиа-relay по умолчанию.
 */
fun mediaRegistrationFrom(
    mediaKeyHex: String?,
    relayPort: Int?,
    wireVersion: Int?,
    defaultRelayPort: Int,
    relayHost: String? = null,
): MediaRegistrationResult {
    // Only wire version 2 is accepted; null skips this check.
    if (wireVersion != null && wireVersion != WIRE_VERSION) {
        return MediaRegistrationResult.Rejected(
            uiText(R.string.media_error_wire_version_mismatch, wireVersion, WIRE_VERSION),
        )
    }
    // Null, empty or whitespace-only hex is rejected before parsing.
    if (mediaKeyHex.isNullOrBlank()) {
        return MediaRegistrationResult.Rejected(uiText(R.string.media_error_no_media_key))
    }
    val key = try {
        mediaKeyFromHex(mediaKeyHex)
    } catch (_: PacketAuthException) {
        return MediaRegistrationResult.Rejected(uiText(R.string.media_error_invalid_media_key))
    }
    val port = relayPort ?: defaultRelayPort
    // Checked after the default is applied, so a bad default is rejected too; 0 is invalid.
    if (port !in 1..65535) {
        return MediaRegistrationResult.Rejected(uiText(R.string.media_error_invalid_relay_port))
    }
    // A whitespace-only host becomes null, the same as not set.
    val host = relayHost?.trim()?.takeIf { it.isNotEmpty() }
    return MediaRegistrationResult.Registered(MediaRegistration(key, port, host))
}
