@file:JvmName("TokenInfoKt")

package com.minotia.android.data.auth

/**
 * Whether the access token has expired as of [nowMillis]. A null expiration is treated as
 * not expired.
 */
fun TokenInfo.isAccessTokenExpired(nowMillis: Long = System.currentTimeMillis()): Boolean =
    accessTokenExpirationMillis?.let { nowMillis >= it } ?: false

/**
 * A short hint showing only the last [visibleChars] characters of the access token, prefixed
 * with an ellipsis; a token no longer than that is returned as is.
 */
fun TokenInfo.accessTokenPreview(visibleChars: Int = 8): String =
    if (accessToken.length <= visibleChars) accessToken else "…" + accessToken.takeLast(visibleChars)
