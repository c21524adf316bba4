package com.minotia.android.service

/**
 * Everything worth recording that a session can be told to do, as a value.
 */
sealed interface SessionCommand {
    /**
     * Requests a session can be given.
     */
    data class Join(val target: SessionTarget) : SessionCommand
    data object Leave : SessionCommand

    /**
     * Outcomes reported back for a Join, kept as commands alongside the requests they answer.
     */
    data class JoinSucceeded(val target: SessionTarget) : SessionCommand
    data class JoinFailed(val target: SessionTarget, val reason: SessionFailure) : SessionCommand

    data class RegistrationLost(val target: SessionTarget) : SessionCommand
    data class RegistrationRestored(val target: SessionTarget) : SessionCommand

    data class FloorConnectionChanged(val link: FloorLink) : SessionCommand
    data class FloorChanged(val floor: FloorView) : SessionCommand
}
