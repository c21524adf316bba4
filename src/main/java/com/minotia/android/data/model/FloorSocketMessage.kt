package com.minotia.android.data.model

/**
 * A message received on the floor WebSocket.
 *
 * Disambiguation is by the presence of a top-level "type" field:
 *  - no "type" → [FloorState] snapshot for the connected group
 *  - "token_expiring" → [TokenExpiring]
 *  - anything else → [UnknownControl]
 */
sealed interface FloorSocketMessage {
    /** Group floor snapshot. */
    data class FloorState(
        val groupId: String,
        val currentSpeaker: FloorSpeaker?,
        val queue: List<FloorSpeaker>,
        /** Emergency override carried by the snapshot, or null when the key
         *  is absent. */
        val emergency: FloorEmergency? = null,
    ) : FloorSocketMessage

    /** Server control frame: warns that the bearer token is about to expire. */
    data class TokenExpiring(val expiresInSeconds: Int) : FloorSocketMessage

    /** A "type" this client doesn't understand. */
    data class UnknownControl(val type: String) : FloorSocketMessage
}
