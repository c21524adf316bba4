package com.minotia.android.data.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/**
 * User identity for display only, read from the token's Base64url claim payload without
 * verifying the signature. On a malformed token or undecodable payload the caller
 * simply gets null.
 */
fun userIdFromAccessToken(accessToken: String): String? {
    val payload = accessToken.split('.').getOrNull(1)
        ?.takeIf { it.isNotEmpty() } ?: return null
    val claims = runCatching {
        val decoded = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        JsonParser.parseString(decoded).asJsonObject
    }.getOrNull() ?: return null
    return claims.claimOrNull("preferred_username") ?: claims.claimOrNull("sub")
}

private fun JsonObject.claimOrNull(name: String): String? =
    get(name)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }
