package com.minotia.android.data.audio

/**
 * When the holding loop refreshes relay registrations.
 *
 * A refresh is due after [INTERVAL_MS] and is deferred while transmitting, until the age reaches [LATEST_SAFE_MS];
 * from then on it is refreshed regardless. At [RELAY_SESSION_TTL_MS] the registration counts as lapsed.
 */
object RegistrationRefresh {
    /** The holding loop's wake cadence. */
    const val TICK_MS = 12_000L

    /** How long a registered holder goes between refreshes: five ticks, i.e. 60s. */
    const val INTERVAL_MS = 5 * TICK_MS

    /**
     * The last registration age at which a refresh is still considered safe; past it the registration is overdue.
     */
    const val LATEST_SAFE_MS = 150_000L

    /** The relay session TTL; at or past it the registration has lapsed. */
    const val RELAY_SESSION_TTL_MS = 300_000L

    fun action(ageMs: Long, transmitting: Boolean): RefreshAction = when {
        // This is tested before the interval check, so from 150s onward transmitting no longer
        // defers the refresh. E.g. at 90s while transmitting the result is WAIT; at 150s it is
        // REFRESH_WHILE_TRANSMITTING.
        ageMs >= LATEST_SAFE_MS -> if (transmitting) {
            RefreshAction.REFRESH_WHILE_TRANSMITTING
        } else {
            RefreshAction.REFRESH
        }
        ageMs < INTERVAL_MS -> RefreshAction.WAIT

        // Due, but deferred while transmitting.
        transmitting -> RefreshAction.WAIT

        else -> RefreshAction.REFRESH
    }

    /** Past the safe edge, inside the TTL. */
    fun isOverdue(ageMs: Long): Boolean = ageMs >= LATEST_SAFE_MS && !isLapsed(ageMs)

    /** At or past the TTL. */
    fun isLapsed(ageMs: Long): Boolean = ageMs >= RELAY_SESSION_TTL_MS

    /** Whether the failure message names a 401 or 403 response. */
    fun isAuthFailure(failure: String?): Boolean =
        failure != null && ("401" in failure || "403" in failure)

    /** [ageMs] is null when nothing is registered, which counts as held. */
    fun standing(ageMs: Long?, authFailed: Boolean): RegistrationStanding = when {
        // A credential rejection wins over any age, including null.
        authFailed -> RegistrationStanding.LOST
        // A null age means nothing is registered, so it counts as held, not lost.
        ageMs == null -> RegistrationStanding.HELD
        isLapsed(ageMs) -> RegistrationStanding.LOST
        // isOverdue excludes lapsed ages itself, so these two checks could be swapped.
        isOverdue(ageMs) -> RegistrationStanding.AT_RISK
        else -> RegistrationStanding.HELD
    }
}
