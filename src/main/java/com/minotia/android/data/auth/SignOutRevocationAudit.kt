package com.minotia.android.data.auth

import android.util.Log

/**
 * What sign-out did to the server-side session: last revocation outcome.
 */
object SignOutRevocationAudit {
    private const val TAG = "MinotiaRevoke"

    /** The outcome of the last sign-out recorded in this process, or null if none ran. */
    @Volatile
    var last: RevocationOutcome? = null
        private set

    fun record(outcome: RevocationOutcome) {
        // Stored before logging and for every outcome, so the summary reflects the latest sign-out
        // even when nothing is logged. Concurrent calls: last write wins.
        last = outcome
        // Only a failure warrants a warning; the other outcomes are recorded silently.
        when (outcome) {
            is RevocationOutcome.Failed -> Log.w(
                TAG,
                "sign-out could not revoke the refresh token; if this was an OFFLINE grant " +
                    "the credential stays valid on the server for up to the realm's " +
                    "offlineSessionIdleTimeout (30 days): ${outcome.detail}",
            )
            else -> Unit
        }
    }

    /** Forgets the recorded outcome. */
    fun reset() {
        // Afterwards the summary reads "not attempted this process" again.
        last = null
    }

    /** Human-readable form of the last outcome. */
    val summary: String
        get() = when (val outcome = last) {
            null -> "not attempted this process"
            RevocationOutcome.Revoked -> "revoked at the server"
            RevocationOutcome.NothingToRevoke -> "nothing to revoke"
            is RevocationOutcome.Failed ->
                "🔴 FAILED — the server-side session may still be live: ${outcome.detail}"
        }
}
