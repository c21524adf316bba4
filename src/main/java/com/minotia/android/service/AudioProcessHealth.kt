package com.minotia.android.service

/**
 * The audio process's standing, as far as the service keeps it. Plain data with pure transitions, so
 * the bookkeeping is testable without a bindService call.
 */
data class AudioProcessHealth(
    /** Bound right now. */
    val connected: Boolean = false,

    /** Ever bound. Once true, a death counts as a restart. */
    val everConnected: Boolean = false,

    /** Bindings lost after having been connected. */
    val restarts: Int = 0,

    /** The process died and has not reconnected since. */
    val down: Boolean = false,

    /** Clock reading of the most recent death. */
    val lastDeathAtMillis: Long? = null,

    /** Clock reading of the most recent recovery. */
    val lastRecoveryAtMillis: Long? = null,
) {
    /** Whether there is anything for an operator to read. */
    val worthReporting: Boolean get() = restarts > 0 || down

    /** How long the process has been gone, in ms — null while it is not down. */
    fun downForMillis(nowMillis: Long): Long? {
        // A local copy lets the nullable property smart-cast to Long.
        val death = lastDeathAtMillis
        // Needs both down and a recorded death; e.g. death at 1_000, now 4_500 gives 3_500.
        return if (down && death != null) nowMillis - death else null
    }
}
