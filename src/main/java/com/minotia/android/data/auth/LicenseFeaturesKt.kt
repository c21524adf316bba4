package com.minotia.android.data.auth

import com.google.gson.JsonParser
import java.util.Base64

/**
 * Reads a feature flag out of the `license_features` access-token claim, which is
 * **itself a JSON string** (double-encoded): `"license_features": "{\"full_duplex\":true,\"two_way_video\":true}"`.
 * Every path fails closed to `false`, so a missing, malformed, or non-boolean claim can
 * only ever *hide* a capability, never grant one.
 */
fun hasLicensedFeature(accessToken: String?, feature: String): Boolean {
    val payload = accessToken?.split('.')?.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return false
    return runCatching {
        val decoded = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        val claims = JsonParser.parseString(decoded).asJsonObject
        val raw = claims.get(LICENSE_FEATURES_CLAIM) ?: return false
        if (!raw.isJsonPrimitive || !raw.asJsonPrimitive.isString) return false
        val flags = JsonParser.parseString(raw.asString).takeIf { it.isJsonObject }?.asJsonObject
            ?: return false
        val flag = flags.get(feature) ?: return false
        flag.isJsonPrimitive && flag.asJsonPrimitive.isBoolean && flag.asBoolean
    }.getOrDefault(false)
}

/** The access-token claim carrying the double-encoded feature flags. */
const val LICENSE_FEATURES_CLAIM = "license_features"

/** Feature key: full-duplex audio. */
const val FEATURE_FULL_DUPLEX = "full_duplex"

/** Feature key: two-way video. */
const val FEATURE_TWO_WAY_VIDEO = "two_way_video"

/** Feature key: live video upload. */
const val FEATURE_VIDEO_UPLOAD_LIVE = "video_upload_live"
