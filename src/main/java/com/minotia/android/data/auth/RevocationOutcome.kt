package com.minotia.android.data.auth

/**
 * What sign-out did to the server-side session.
 */
sealed interface RevocationOutcome {
    /** The revocation failed — the server-side session may still be live. */
    data class Failed(val detail: String) : RevocationOutcome

    /** There was nothing to revoke. */
    data object NothingToRevoke : RevocationOutcome

    /** The refresh token was revoked at the server. */
    data object Revoked : RevocationOutcome
}
