package com.minotia.android.service

import kotlin.random.Random
import kotlin.ranges.coerceAtMost

/**
 * Bounded reconnect backoff policy.
 *
 * Doubles each attempt from [INITIAL_DELAY_MS] up to [MAX_DELAY_MS], plus a
 * small positive jitter. Pure and deterministic given a seeded [random], so it
 * is unit-testable; [delayMillis] never returns more than
 * `MAX_DELAY_MS + MAX_DELAY_MS / JITTER_FRACTION`.
 */
internal object ReconnectPolicy {
    const val INITIAL_DELAY_MS = 1_000L
    const val MAX_DELAY_MS = 30_000L
    private const val MULTIPLIER = 2
    private const val JITTER_FRACTION = 4 // jitter spans [0, delay/4]

    /**
     * True only once at least one attempt has been made.
     */
    fun shouldRetryImmediatelyOnNetworkAvailable(attempt: Int): Boolean =
        attempt > 0

    /**
     * Delay before reconnect [attempt] (1-based).
     *
     * The base delay is deterministic: 1s, 2s, 4s, … capped at 30s. Jitter is
     * drawn from [random].
     */
    fun delayMillis(attempt: Int, random: Random = Random.Default): Long {
        // Attempt zero or below gets no delay and no jitter.
        if (attempt <= 0) return 0L
        val base = baseDelayMillis(attempt)
        // Integer division: base 1000 allows up to 250 ms; at the 30000 cap up to 7500, so at most
        // 37500 in total.
        val maxJitter = base / JITTER_FRACTION
        // nextLong's bound is exclusive, hence the +1 so maxJitter itself can be drawn.
        val jitter = if (maxJitter > 0) random.nextLong(maxJitter + 1) else 0L
        return base + jitter
    }

    fun baseDelayMillis(attempt: Int): Long {
        if (attempt <= 0) return 0L
        var delay = INITIAL_DELAY_MS
        repeat(attempt - 1) {
            // Stops doubling once capped, so large attempt counts cannot overflow. Attempt 6
            // doubles to 32000 and is cut to 30000.
            if (delay >= MAX_DELAY_MS) return MAX_DELAY_MS
            delay *= MULTIPLIER
        }
        return delay.coerceAtMost(MAX_DELAY_MS)
    }
}
