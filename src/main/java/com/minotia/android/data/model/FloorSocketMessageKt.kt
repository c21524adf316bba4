/*
 * Turns one floor WebSocket text frame into a FloorSocketMessage by reading a Gson JsonObject. The
 * parser picks the variant from the "type" key, and snapshot frames pass through private
 * converters for speakers and the emergency. Missing or JSON-null keys become defaults, while some
 * coercions stay strict and throw.
 */
@file:JvmName("FloorSocketMessageKt")

package com.minotia.android.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Decode one floor WebSocket text frame. Malformed JSON throws.
 */
fun parseFloorSocketMessage(raw: String): FloorSocketMessage {
    val json = JsonParser.parseString(raw).asJsonObject
    // A JSON null "type" counts as absent, so such a frame still decodes as a floor snapshot.
    val type = json.stringOrNull("type")
    return when (type) {
        null -> json.toFloorState()
        "token_expiring" -> FloorSocketMessage.TokenExpiring(
            expiresInSeconds = json.get("expires_in_seconds")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
        )
        else -> FloorSocketMessage.UnknownControl(type)
    }
}

/**
 * A missing group_id becomes an empty string, and a missing queue becomes an empty list.
 */
private fun JsonObject.toFloorState() = FloorSocketMessage.FloorState(
    groupId = stringOrNull("group_id").orEmpty(),
    currentSpeaker = get("current_speaker")?.takeUnless { it.isJsonNull }?.asJsonObject?.toFloorSpeaker(),
    queue = get("queue")?.takeUnless { it.isJsonNull }?.asJsonArray?.toFloorSpeakers().orEmpty(),
    emergency = get("emergency")?.takeUnless { it.isJsonNull }?.asJsonObject?.toEmergency(),
)

private fun JsonObject.toEmergency(): FloorEmergency {
    // Read once so it both fills the field and drives the live fallback: cancelled_at 12.5 with no
    // "live" key gives live false.
    val cancelledAt = doubleOrNull("cancelled_at")
    return FloorEmergency(
        stringOrNull("declared_by").orEmpty(),
        doubleOrNull("declared_at") ?: 0.0,
        stringOrNull("reason").orEmpty(),
        stringOrNull("cancelled_by"),
        cancelledAt,
        // Without a "live" key the emergency is live unless cancelled_at is set.
        boolOrNull("live") ?: (cancelledAt == null),
        intOrNull("duration_seconds"),
    )
}

/**
 * Unlike the lenient helpers, priority uses asInt directly, so a non-numeric priority throws and
 * fails the whole frame.
 */
private fun JsonObject.toFloorSpeaker() = FloorSpeaker(
    userId = stringOrNull("user_id").orEmpty(),
    priority = get("priority")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
)

/**
 * Each array element must be an object; any other element throws.
 */
private fun JsonArray.toFloorSpeakers(): List<FloorSpeaker> =
    map { it.asJsonObject.toFloorSpeaker() }

private fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.asString

// Lenient decoding: a value that can't be coerced nulls out the field
// instead of failing the whole frame.
private fun JsonObject.doubleOrNull(key: String): Double? {
    val element = get(key)?.takeUnless { it.isJsonNull } ?: return null
    // A string like "abc" throws inside runCatching and yields null, while "12.5" coerces to 12.5.
    return runCatching { element.asDouble }.getOrNull()
}

private fun JsonObject.intOrNull(key: String): Int? {
    val element = get(key)?.takeUnless { it.isJsonNull } ?: return null
    return runCatching { element.asInt }.getOrNull()
}

private fun JsonObject.boolOrNull(key: String): Boolean? {
    val element = get(key)?.takeUnless { it.isJsonNull } ?: return null
    return runCatching { element.asBoolean }.getOrNull()
}
