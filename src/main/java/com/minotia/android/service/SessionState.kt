package com.minotia.android.service

sealed interface SessionState {
    /** No session. */
    data object Idle : SessionState

    data class Joining(val target: SessionTarget) : SessionState

    data class Active(
        val target: SessionTarget,
        val floor: FloorView = FloorView(),
        /** Whether the transport to the floor is up right now; the session stays Active either way. */
        val link: FloorLink = FloorLink.Connected,
    ) : SessionState

    /**
     * Keeps the floor so that a restored registration can resume Active with the same floor view.
     */
    data class Failed(
        val target: SessionTarget,
        val reason: SessionFailure,
        val floor: FloorView = FloorView(),
    ) : SessionState
}
