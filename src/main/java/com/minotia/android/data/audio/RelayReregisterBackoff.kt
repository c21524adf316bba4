package com.minotia.android.data.audio

/**
 * Holds off relay re-registration for a growing number of ticks after consecutive failures, so a relay that keeps
 * refusing is not retried on every tick.
 */
class RelayReregisterBackoff(
    /**
     * The holding loop's wake interval. One failure waits at least this long.
     */
    private val tickMillis: Long = RegistrationRefresh.TICK_MS,

    /**
     * The longest delay the ladder reaches.
     */
    private val capMillis: Long = MAX_BACKOFF_MILLIS,
) {
    var consecutiveFailures = 0
        private set

    /** `null` until the first failure — an attempt is always allowed before there is a reason not to. */
    private var nextAttemptAtMillis: Long? = null

    /** Whether the relay may be touched at [nowMillis]. */
    fun mayAttempt(nowMillis: Long): Boolean =
        nextAttemptAtMillis?.let { nowMillis >= it } ?: true

    /**
     * Records the outcome of an attempt made at [nowMillis] and returns the delay applied — zero on success, which
     * resets the ladder. The delay is counted from [nowMillis].
     */
    fun onAttempt(succeeded: Boolean, nowMillis: Long): Long {
        // Clearing the deadline makes mayAttempt true immediately.
        if (succeeded) {
            consecutiveFailures = 0
            nextAttemptAtMillis = null
            return 0L
        }
        consecutiveFailures++
        val delay = delayAfter(consecutiveFailures)
        nextAttemptAtMillis = nowMillis + delay
        return delay
    }

    /** Doubling ladder in whole ticks, capped at [capMillis] (but at least one tick). */
    fun delayAfter(failures: Int): Long {
        if (failures <= 0) return 0L
        // With the defaults the ceiling is 300000 / 12000 = 25 ticks. A cap shorter than one tick
        // still yields one tick.
        val ceilingTicks = (capMillis / tickMillis).coerceAtLeast(1L)
        var ticks = 1L
        // Doubling stops once the ceiling is reached, so a large failure count cannot overflow.
        // With the defaults the ladder runs 12s, 24s, 48s, 96s, 192s, then 32 ticks clamped to 25
        // gives 300s.
        repeat(failures - 1) { if (ticks < ceilingTicks) ticks *= 2 }
        return ticks.coerceAtMost(ceilingTicks) * tickMillis
    }

    /** Clears the failures: the next attempt may be made immediately. */
    fun reset() {
        consecutiveFailures = 0
        nextAttemptAtMillis = null
    }

    fun summary(nowMillis: Long): String {
        // The wait shows zero or negative once the deadline has passed. "now" appears only before
        // the first failure or after a success or reset.
        val wait = nextAttemptAtMillis?.let { "in ${(it - nowMillis) / 1_000}s" } ?: "now"
        return "re-register backoff: $consecutiveFailures consecutive failures, next attempt $wait (cap ${capMillis / 1_000}s)"
    }

    companion object {
        /** Default cap of the backoff ladder. */
        const val MAX_BACKOFF_MILLIS = 300_000L
    }
}
