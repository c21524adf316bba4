package com.minotia.android.service

/**
 * Pure reducer for the session as a whole: which target it is for and whether
 * it is joining, active or failed.
 */
fun reduce(
    state: SessionState,
    command: SessionCommand,
): SessionState =
    when (command) {
        is SessionCommand.Join -> {
            // Joining again for the same target keeps the current session.
            val alreadyWorking =
                (state is SessionState.Active && state.target == command.target) ||
                    (state is SessionState.Joining && state.target == command.target)
            // A new Joining drops any floor view, and a Failed session for the same target starts
            // joining again.
            if (alreadyWorking) state else SessionState.Joining(command.target)
        }

        SessionCommand.Leave -> SessionState.Idle

        is SessionCommand.JoinSucceeded ->
            if (state.targetOrNull() == command.target) {
                SessionState.Active(command.target)
            } else {
                // A reply for another target, or one arriving after Leave, is dropped, so a late
                // answer to an abandoned join changes nothing.
                state
            }

        is SessionCommand.JoinFailed ->
            if (state.targetOrNull() == command.target) {
                SessionState.Failed(command.target, command.reason)
            } else {
                state
            }

        is SessionCommand.RegistrationLost ->
            if (state is SessionState.Active && state.target == command.target) {
                // Only an Active session can lapse, and its floor is carried into Failed so that
                // restoring it keeps that floor.
                SessionState.Failed(
                    command.target,
                    SessionFailure.REGISTRATION_LAPSED,
                    state.floor,
                )
            } else {
                state
            }

        is SessionCommand.RegistrationRestored ->
            if (
                state is SessionState.Failed &&
                state.target == command.target &&
                state.reason == SessionFailure.REGISTRATION_LAPSED
            ) {
                // Only a lapsed registration recovers here, and other failures need a new Join;
                // the link goes back to its Connected default.
                SessionState.Active(command.target, state.floor)
            } else {
                state
            }

        is SessionCommand.FloorChanged ->
            if (state is SessionState.Active) state.copy(floor = command.floor) else state

        is SessionCommand.FloorConnectionChanged ->
            if (state is SessionState.Active) state.copy(link = command.link) else state
    }

/**
 * Whether a join request for [target] is ignored, replaces the live session,
 * or starts a new one.
 */
internal fun joinAction(
    state: SessionState,
    target: SessionTarget,
    hasLiveSession: Boolean,
): JoinAction =
    when {
        // Already joining or active for this target: nothing to do.
        state.targetOrNull() == target &&
            (state is SessionState.Active || state is SessionState.Joining) -> JoinAction.IGNORE

        // Any other state with a live session, including Failed for the same target, replaces that
        // session instead of starting beside it.
        hasLiveSession -> JoinAction.REPLACE

        else -> JoinAction.START
    }

fun SessionState.floorOrNull(): FloorView? =
    when (this) {
        is SessionState.Active -> floor
        is SessionState.Failed -> floor
        // Joining has no floor yet, so only Active and Failed report one.
        SessionState.Idle,
        is SessionState.Joining,
        -> null
    }

fun SessionState.targetOrNull(): SessionTarget? =
    when (this) {
        SessionState.Idle -> null
        is SessionState.Joining -> target
        is SessionState.Active -> target
        is SessionState.Failed -> target
    }

/** Whether a foreground service must back the session: anything but Idle. */
fun SessionState.needsForeground(): Boolean = this != SessionState.Idle

/**
 * The user id of the current speaker in an active session, or null when there
 * is none or it is [myUserId] itself.
 */
fun SessionState.receivingFrom(myUserId: String): String? =
    (this as? SessionState.Active)
        ?.floor
        ?.currentSpeaker
        ?.userId
        ?.takeIf { it != myUserId }
