package com.minotia.android.data.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-scoped flags telling whether and why the session ended. */
object AuthSessionState {
    private val _sessionEnded = MutableStateFlow(false)
    val sessionEnded: StateFlow<Boolean> = _sessionEnded.asStateFlow()

    /** Why the session ended. Back to [SessionEndCause.EXPIRED] on [acknowledge] and [reset]. */
    @Volatile
    var cause: SessionEndCause = SessionEndCause.EXPIRED
        private set

    /** One-shot cue set by an explicit sign-out. */
    @Volatile
    private var justSignedOut: Boolean = false

    /** One-shot cue set when the session expires. */
    private val _endedNotice = MutableStateFlow(false)

    /** The session has expired. */
    fun sessionEnded() {
        // Cause is set before the flag so observers of sessionEnded read the matching cause.
        cause = SessionEndCause.EXPIRED
        _endedNotice.value = true
        _sessionEnded.value = true
    }

    /** Explicit sign-out - the trooper asked for this, so this is merely acknowledged */
    fun signOutRequested() {
        cause = SessionEndCause.SIGNED_OUT
        // Unlike expiry, this leaves the ended notice unset.
        justSignedOut = true
        _sessionEnded.value = true
    }

    /** Report exactly once per explicit sign-out. */
    fun consumeSignedOutNotice(): Boolean {
        val signedOut = justSignedOut
        justSignedOut = false
        return signedOut
    }

    /** Report exactly once per session expiry. */
    fun consumeEndedNotice(): Boolean {
        // Reads the value and then clears it, so a second call returns false until the next
        // expiry.
        val ended = _endedNotice.value
        _endedNotice.value = false
        return ended
    }

    /** Clears the ended flag and resets the cause, leaving the one-shot notices alone. */
    fun acknowledge() {
        _sessionEnded.value = false
        cause = SessionEndCause.EXPIRED
    }

    /** Clears every notice and flag. */
    fun reset() {
        // The notices are cleared here because acknowledge leaves them alone.
        _endedNotice.value = false
        justSignedOut = false
        acknowledge()
    }
}
