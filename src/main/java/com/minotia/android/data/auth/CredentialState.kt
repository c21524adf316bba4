package com.minotia.android.data.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where the stored credential stands — **process-wide**, published so the UI can
 * show a credential failure instead of only logging it.
 *
 * Reset on a re-enrolment and on **sign-out** — a new credential means a handset
 * nobody has heard yet.
 */
object CredentialState {

    private val _path = MutableStateFlow(CredentialPath.NONE)
    private val _health = MutableStateFlow<CredentialHealth>(CredentialHealth.Unknown)

    val path: StateFlow<CredentialPath> = _path.asStateFlow()
    val health: StateFlow<CredentialHealth> = _health.asStateFlow()

    /** Record what this handset is now holding. */
    fun stored(path: CredentialPath) { _path.value = path }

    /**
     * A refresh-token exchange succeeded. Clears a standing failure — the alarm
     * heals the moment the credential does.
     */
    fun refreshed(nowMillis: Long) { _health.value = CredentialHealth.Healthy(nowMillis) }

    /**
     * A refresh-token exchange failed. Keeps the *first* failure time, so "failing
     * since" means since the credential broke, not since we last looked.
     */
    fun failing(nowMillis: Long, attempts: Int, nextAttemptAtMillis: Long, lastFailure: String) {
        val since = (_health.value as? CredentialHealth.Failing)?.sinceMillis ?: nowMillis
        _health.value = CredentialHealth.Failing(since, attempts, nextAttemptAtMillis, lastFailure)
    }

    /**
     * The IdP **refused** the token. Same anchoring rule as [failing]: `since`
     * is when the credential *broke*.
     */
    fun refused(nowMillis: Long, attempts: Int, nextAttemptAtMillis: Long, oauthError: String?) {
        val since = (_health.value as? CredentialHealth.Refused)?.sinceMillis ?: nowMillis
        _health.value = CredentialHealth.Refused(since, attempts, nextAttemptAtMillis, oauthError)
    }

    /**
     * Nothing is stored and nothing is broken. NOT [reset]: a reset would show
     * `Unknown`, implying the credential was never tested — but it was, and the
     * operator signed out.
     */
    fun signedOut() {
        _path.value = CredentialPath.NONE
        _health.value = CredentialHealth.SignedOut
    }

    fun reset() {
        _path.value = CredentialPath.NONE
        _health.value = CredentialHealth.Unknown
    }
}
