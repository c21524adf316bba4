package com.minotia.android.data.audio

/**
 * Tracks the transmit side's send failures, in particular the length of the unbroken run of failed
 * sends.
 *
 * A successful send clears the run.
 */
class SendFailureBurst(
    private val threshold: Int = CONSECUTIVE_FAILURES_BEFORE_GIVING_UP,
) {
    /**
     * With a threshold of zero or less, isBurst is always true and record never returns true.
     */
    var consecutiveFailures = 0
        private set

    /** Total failures recorded: not the same as the longest run. */
    var totalFailures = 0
        private set

    /** The longest unbroken run of failures seen. */
    var worstRun = 0
        private set

    /** Whether the unbroken run has reached the threshold. */
    val isBurst: Boolean get() = consecutiveFailures >= threshold

    /**
     * Records one send. Returns true exactly on the failure that makes the run reach the threshold,
     * not on every failure that follows it.
     */
    fun record(sent: Boolean): Boolean {
        if (sent) {
            // A success clears only the current run. Totals and worst run stay until reset.
            consecutiveFailures = 0
            return false
        }
        totalFailures++
        consecutiveFailures++
        if (consecutiveFailures > worstRun) worstRun = consecutiveFailures
        // Equality rather than >= makes this fire once per run. The run must break and rebuild
        // before it fires again.
        return consecutiveFailures == threshold
    }

    /** Back to a clean run. */
    fun reset() {
        consecutiveFailures = 0
        totalFailures = 0
        worstRun = 0
    }

    val summary: String
        get() = "send failures: $totalFailures total, worst run $worstRun (threshold $threshold)"

    companion object {
        /** Default length of the unbroken failure run at which [isBurst] becomes true. */
        const val CONSECUTIVE_FAILURES_BEFORE_GIVING_UP = 100
    }
}
