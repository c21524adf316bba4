package com.minotia.android.data.auth

/**
 * Whether the credential can be trusted to obtain tokens at all — separate from whether a *token*
 * happens to exist right now.
 *
 * Keeping them apart separates "this token is rejected" (self-healing: fetch another one) from
 * "this credential is dead" (no retry will succeed).
 */

sealed interface CredentialHealth {

    /**
     * Renewal keeps failing and is being retried.
     */
    data class Failing(
        val sinceMillis: Long,
        val attempts: Int,
        val nextAttemptAtMillis: Long,
        val lastFailure: String,
    ) : CredentialHealth

    /** Signed out: nothing to heal. */
    data object SignedOut : CredentialHealth

    /** Renewal is working; [lastRefreshAtMillis] is when it last produced a token. */
    data class Healthy(val lastRefreshAtMillis: Long) : CredentialHealth

    /**
     * The provider said the credential is gone.
     */
    data class Refused(
        val sinceMillis: Long,
        val attempts: Int,
        val nextAttemptAtMillis: Long,
        /** The provider's own error code ("invalid_grant"), kept raw; may be missing. */
        val oauthError: String?,
    ) : CredentialHealth

    /**
     * Not enough known yet to say anything true.
     */
    data object Unknown : CredentialHealth

    /** True only when the provider refused the credential. */
    val needsIntervention: Boolean get() = this is Refused

    /** True while renewal is failing and being retried. */
    val isRecovering: Boolean get() = this is Failing
}
