package com.minotia.android.data.model

/** One message from the calls socket. */
sealed interface CallSocketMessage {
    /**
     * Leaving out video gives false, which marks a voice-only call, as DirectCall.video does.
     */
    data class Incoming(
        val callId: String,
        val caller: String,
        val ringExpiresInSeconds: Int?,
        val video: Boolean = false,
    ) : CallSocketMessage
    data class Accepted(val callId: String, val answeredAt: Double?) : CallSocketMessage
    data class Ended(val callId: String, val reason: CallEndReason, val endedBy: String?) : CallSocketMessage
    /**
     * This is the only variant with no callId, and its call may be null.
     */
    data class CallStateNow(val call: DirectCall?) : CallSocketMessage
    data class TokenExpiring(val expiresInSeconds: Int) : CallSocketMessage
    /** A message of the given [type] that is not acted on. */
    data class Ignored(val type: String?) : CallSocketMessage
}
