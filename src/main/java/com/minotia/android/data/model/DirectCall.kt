package com.minotia.android.data.model

/** One 1:1 call between a caller and a callee. */
data class DirectCall(
    val callId: String,
    val caller: String,
    val callee: String,
    val state: DirectCallState,
    val answeredAt: Double? = null,
    /** True for a video call; false = a voice-only call. */
    val video: Boolean = false,
) {
    /** The peer from [me]'s point of view; null if [me] is blank or neither party. */
    fun peerOf(me: String?): String? = when {
        // A blank id never matches a party, so an unset identity gets no peer.
        me.isNullOrBlank() -> null
        // In a call where caller equals callee, this branch wins and returns [me] itself.
        me == caller -> callee
        me == callee -> caller
        else -> null
    }

    /** True iff [me] is being RUNG (callee), as opposed to dialing out (caller). */
    fun isIncomingFor(me: String?): Boolean = !me.isNullOrBlank() && me == callee && me != caller
}
