/*
 * Holds the shared retry state for token refreshes. recordFailure counts a failure and sets the
 * next allowed time from RefreshRetryPolicy, mayAttempt checks the clock against it, and
 * recordSuccess or reset clears it all.
 */
package com.minotia.android.data.auth

import kotlin.random.Random

object RefreshGate {

    @Volatile
    var consecutiveFailures: Int = 0
        private set

    @Volatile
    var nextAttemptAtMillis: Long = 0L
        private set

    @Volatile
    var lastVerdict: RefreshVerdict? = null
        private set

    @Volatile
    var deferrals: Int = 0
        private set

    fun mayAttempt(nowMillis: Long): Boolean = nowMillis >= nextAttemptAtMillis

    fun recordDeferral() {
        deferrals += 1
    }

    fun recordSuccess() {
        consecutiveFailures = 0
        nextAttemptAtMillis = 0L
        lastVerdict = null
        deferrals = 0
    }

    fun recordFailure(
        verdict: RefreshVerdict,
        nowMillis: Long,
        random: Random = Random.Default,
    ): Long {
        // The cap keeps the counter from overflowing when failures never stop.
        consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(MAX_COUNTED_FAILURES)
        val delay = RefreshRetryPolicy.delayMillis(consecutiveFailures, verdict, random)
        // For example, a first transient failure at now=10_000 gives a delay of 1_000 to 1_250, so
        // attempts open between 11_000 and 11_250.
        nextAttemptAtMillis = nowMillis + delay
        lastVerdict = verdict
        return delay
    }

    // Transport coming back must not cut a backoff short for a verdict that says "do not retry yet"; it
    // only forgives the ordinary transient case.
    fun networkReturned() {
        if (lastVerdict == RefreshVerdict.TRANSIENT_RETRY) nextAttemptAtMillis = 0L
    }

    fun reset() = recordSuccess()

    private const val MAX_COUNTED_FAILURES = 1_000_000
}
