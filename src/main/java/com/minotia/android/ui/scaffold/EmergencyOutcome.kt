package com.minotia.android.ui.scaffold

/**
 * What an emergency press became: declared, already live, refused by the service, or never sent.
 * Only [Declared] and [AlreadyLive] are successes.
 */
sealed interface EmergencyOutcome {

    /** The service accepted the declaration. */
    data class Declared(val declaredBy: String, val reason: String) : EmergencyOutcome

    /**
     * The service answered but did NOT raise an emergency — it refused. The user must be told
     * plainly that nobody was notified.
     */
    data class Refused(val status: Int, val serviceSaid: String?) : EmergencyOutcome

    /**
     * The declaration never reached the service. Nobody was notified; the user must reach the radio.
     */
    data class NotSent(
        val cause: String,
        /** Whether tap-to-retry is offered. */
        val retryable: Boolean = true,
    ) : EmergencyOutcome

    /**
     * The incident is already live. The press is counted, NOT failed; a success state, but a quieter
     * one than [Declared].
     */
    data class AlreadyLive(val declaredBy: String) : EmergencyOutcome
}
