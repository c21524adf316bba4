package com.minotia.android.data.auth

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/**
 * The decoded claims of a JWT, pulled from the base64url header + payload segments
 * with no signature verification and no crypto.
 *
 * The payload is only decoded, and the signature segment is discarded. The result
 * shows which key signed the token (`kid`), which issuer issued it (`iss`), the
 * authorized party (`azp`), the audience (`aud`), and whether it is an access
 * token at all (`typ`).
 *
 * Nothing here throws or blocks: a malformed segment yields null fields, and an
 * unparseable token yields null overall.
 */
data class TokenClaims(
    /** JOSE header `kid` — the key id of the signing JWK. */
    val keyId: String? = null,
    /** JOSE header `alg` — the signing algorithm. */
    val algorithm: String? = null,
    /** `iss` — the issuer. */
    val issuer: String? = null,
    /** `aud` — the audience(s). */
    val audience: List<String> = emptyList(),
    /** `azp` — the authorized party. */
    val authorizedParty: String? = null,
    /** `preferred_username`. */
    val preferredUsername: String? = null,
    /** `sub` — the user-id. */
    val subject: String? = null,
    /** `typ` — the token type. */
    val type: String? = null,
    /** `scope`. */
    val scope: String? = null,
    /** `exp` in epoch seconds. */
    val expiresAtSeconds: Long? = null,
) {
    /** True when this is an **id** token. `typ == "ID"`, ignoring case. */
    val looksLikeIdToken: Boolean get() = type.equals("ID", ignoreCase = true)

    /** True when the issuer matches [expected]. */
    fun matchesIssuer(expected: String): Boolean = issuer == expected

    /** Seconds until expiry (negative when already expired), or null when `exp` is absent. */
    fun secondsUntilExpiry(nowMillis: Long): Long? =
        expiresAtSeconds?.let { it - nowMillis / 1000 }

    /**
     * A one-line diagnostic that lists the claims and flags an id token, an issuer
     * mismatch and an expired token.
     *
     * @param expectedIssuer the issuer this build is configured to trust.
     */
    fun summary(expectedIssuer: String, nowMillis: Long): String = buildString {
        append("kid=").append(keyId ?: "(none)")
        append(" alg=").append(algorithm ?: "(none)")
        append(" azp=").append(authorizedParty ?: "(none)")
        append(" aud=").append(if (audience.isEmpty()) "(none)" else audience.joinToString("|"))
        // An absent or empty preferred_username falls back to sub.
        append(" user=").append(preferredUsername ?: subject ?: "(none)")
        append(" typ=").append(type ?: "(none)")
        // With no exp, expires_in is left out instead of printed as (none).
        secondsUntilExpiry(nowMillis)?.let { append(" expires_in=").append(it).append("s") }
        append(" iss=").append(issuer ?: "(none)")
        if (looksLikeIdToken) append("  <-- ID TOKEN, NOT AN ACCESS TOKEN")
        // A null issuer never equals expectedIssuer, so a token without iss is always flagged.
        if (!matchesIssuer(expectedIssuer)) append("  <-- ISSUER MISMATCH, expected ").append(expectedIssuer)
        // Zero seconds left counts as expired, and a missing exp is never flagged.
        if (secondsUntilExpiry(nowMillis)?.let { it <= 0L } == true) append("  <-- EXPIRED")
    }

    companion object {
        /**
         * Decodes [token]'s claims, or returns null when [token] is null, has no payload
         * segment, or the payload is not base64url JSON. Never throws.
         */
        fun from(token: String?): TokenClaims? {
            // A token with no dot splits into one part, so getOrNull(1) is null and the token is
            // rejected; "h.p.s" gives three parts.
            val parts = token?.split('.') ?: return null
            // An empty payload, as in "h..s", is rejected before any decoding is tried.
            val payload = parts.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return null
            val claims = decode(payload) ?: return null
            // A token whose payload decodes is returned even when the header does not,
            // so a null header is tolerated.
            val header = parts.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { decode(it) }
            return TokenClaims(
                keyId = header?.stringOrNull("kid"),
                algorithm = header?.stringOrNull("alg"),
                issuer = claims.stringOrNull("iss"),
                audience = claims.stringsOrEmpty("aud"),
                authorizedParty = claims.stringOrNull("azp"),
                preferredUsername = claims.stringOrNull("preferred_username"),
                subject = claims.stringOrNull("sub"),
                type = claims.stringOrNull("typ"),
                scope = claims.stringOrNull("scope"),
                expiresAtSeconds = runCatching {
                    // asLong also parses a numeric string; any other non-number value throws, and
                    // exp becomes null.
                    claims.get("exp")?.takeUnless { it.isJsonNull }?.asLong
                }.getOrNull(),
            )
        }

        /** Decodes one base64url JSON segment to an object, or null. */
        private fun decode(segment: String): JsonObject? = runCatching {
            // The URL decoder accepts the unpadded segments JWTs use, but rejects '+' and '/',
            // which then yields null.
            val bytes = Base64.getUrlDecoder().decode(segment)
            // A payload that is valid JSON but not an object, such as an array, throws here and
            // becomes null.
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        }.getOrNull()

        /** The non-empty string value of [name], or null. */
        private fun JsonObject.stringOrNull(name: String): String? = runCatching {
            get(name)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }
        }.getOrNull()

        /** Reads [name] as either a single JSON string or an array of strings. */
        private fun JsonObject.stringsOrEmpty(name: String): List<String> = runCatching {
            // A missing or JSON-null claim returns the empty list straight away.
            val element: JsonElement = get(name)?.takeUnless { it.isJsonNull } ?: return emptyList()
            if (element.isJsonArray) {
                // Null entries are dropped, but an entry with no string form, such as an object,
                // throws and empties the whole list.
                element.asJsonArray.mapNotNull { it.takeUnless { e -> e.isJsonNull }?.asString }
            } else {
                // A single string audience becomes a one-element list.
                listOf(element.asString)
            }
        }.getOrDefault(emptyList())
    }
}
