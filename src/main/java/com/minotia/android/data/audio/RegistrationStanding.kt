package com.minotia.android.data.audio

/**
 * One bearer's standing against the relay session TTL — the verdict [RegistrationRefresh.standing] reaches about a
 * registration age.
 */
enum class RegistrationStanding {
    /** Nothing registered, or not past [RegistrationRefresh.LATEST_SAFE_MS]. */
    HELD,

    /** Past [RegistrationRefresh.LATEST_SAFE_MS], TTL not yet reached. */
    AT_RISK,

    /** At or past [RegistrationRefresh.RELAY_SESSION_TTL_MS], or credentials rejected. */
    LOST,
}
