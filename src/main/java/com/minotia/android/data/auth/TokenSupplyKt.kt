@file:JvmName("TokenSupplyKt")

package com.minotia.android.data.auth

/** Minimum acceptable token lifetime for a WebSocket connection before a warning: 90 s. */
const val WARNED_SOCKET_MIN_TOKEN_LIFE_MILLIS: Long = 90_000L

/** Warning window before the token lifetime floor: 60 s. */
const val FLOOR_WARNING_WINDOW_MILLIS: Long = 60_000L

/** Token life of a freshly issued token: 240 s. */
const val FULL_LIFE_TOKEN_MILLIS: Long = 240_000L
