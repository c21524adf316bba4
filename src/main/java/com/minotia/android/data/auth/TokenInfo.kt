package com.minotia.android.data.auth

/**
 * The access token, the optional refresh token, and when the access token expires.
 */
data class TokenInfo(
    val accessToken: String,
    val refreshToken: String?,
    // Epoch millis the access token expires at. Null when unknown.
    val accessTokenExpirationMillis: Long?,
)
