/*
 * Computes retry delays by doubling from a per-verdict start up to a cap, then adding up to a
 * quarter more as random jitter.
 */
package com.minotia.android.data.auth

import kotlin.random.Random

object RefreshRetryPolicy {

    const val TRANSIENT_INITIAL_MS: Long = 1_000L
    const val TRANSIENT_MAX_MS: Long = 30_000L
    const val REFUSED_INITIAL_MS: Long = 60_000L
    const val REFUSED_MAX_MS: Long = 5 * 60_000L

    private const val MULTIPLIER = 2
    private const val JITTER_FRACTION = 4

    fun baseDelayMillis(attempt: Int, verdict: RefreshVerdict): Long {
        val (initial, cap) = when (verdict) {
            RefreshVerdict.TRANSIENT_RETRY -> TRANSIENT_INITIAL_MS to TRANSIENT_MAX_MS
            RefreshVerdict.REFUSED_KEEP, RefreshVerdict.SESSION_ENDED ->
                REFUSED_INITIAL_MS to REFUSED_MAX_MS
        }
        // For example, transient attempt 4 doubles 1_000 three times to 8_000, while attempt 6
        // reaches 32_000 and is clamped to 30_000.
        if (attempt <= 1) return initial
        var delay = initial
        repeat(attempt - 1) {
            // Stopping once the cap is hit keeps huge attempt counts from doubling into overflow.
            if (delay >= cap) return cap
            delay *= MULTIPLIER
        }
        return delay.coerceAtMost(cap)
    }

    fun delayMillis(
        attempt: Int,
        verdict: RefreshVerdict,
        random: Random = Random.Default,
    ): Long {
        val base = baseDelayMillis(attempt, verdict)
        val jitter = base / JITTER_FRACTION
        // nextLong(jitter + 1) includes jitter itself, so a base of 30_000 yields 30_000 to
        // 37_500.
        return base + if (jitter > 0) random.nextLong(jitter + 1) else 0L
    }

    fun maxDelayMillis(verdict: RefreshVerdict): Long {
        val cap = when (verdict) {
            RefreshVerdict.TRANSIENT_RETRY -> TRANSIENT_MAX_MS
            RefreshVerdict.REFUSED_KEEP, RefreshVerdict.SESSION_ENDED -> REFUSED_MAX_MS
        }
        // This equals the largest value delayMillis can return.
        return cap + cap / JITTER_FRACTION
    }
}
