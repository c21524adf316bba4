package com.minotia.android.data.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/**
 * All role labels carried by an OIDC access token: realm roles under `realm_access.roles`, plus every
 * `resource_access.<client>.roles` entry.
 *
 * Returns an empty set when the token is absent, malformed, or carries no decodable claims.
 */
fun rolesFromAccessToken(accessToken: String?): Set<String> {
    val segments = accessToken?.split('.').orEmpty()
    val payload = segments.getOrNull(1)
    if (payload.isNullOrEmpty()) return emptySet()
    val claims = runCatching {
        val decoded = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        JsonParser.parseString(decoded).asJsonObject
    }.getOrNull() ?: return emptySet()

    val realm = claims.rolesUnder("realm_access")
    val resource = claims.get("resource_access")
        ?.takeIf { it.isJsonObject }?.asJsonObject
        ?.let { obj -> obj.entrySet().flatMap { (_, client) -> client.takeIf { it.isJsonObject }?.asJsonObject.rolesArray() } }
        .orEmpty()
    return (realm + resource).toSet()
}

private fun JsonObject.rolesUnder(name: String): List<String> =
    get(name)?.takeIf { it.isJsonObject }?.asJsonObject.rolesArray()

private fun JsonObject?.rolesArray(): List<String> {
    val array = this?.get("roles")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
    return array.mapNotNull { element ->
        if (element.isJsonNull) null else runCatching { element.asString }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
