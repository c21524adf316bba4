package com.minotia.android.service

/**
 * The keep-alive's heartbeat record, kept apart from the service so it can be
 * called without a process around it.
 *
 * Two kinds of line fall out of [onTick]. A tick slower than [expectedMillis]
 * by more than five seconds is its own line. And once [summaryIntervalMillis]
 * has passed since the window opened, a summary goes out with the counted
 * beats of both mechanisms, and a new window starts.
 */
class TickJournal(
    private val expectedMillis: Long,
    private val summaryIntervalMillis: Long = TICK_SUMMARY_INTERVAL_MILLIS,
) {
    private var windowStartedAtMillis = 0L
    private var fired = 0
    private var late = 0
    private var byExactAlarm = 0
    private var byCoroutine = 0

    /** Counts a tick that just fired and hands back the journal lines it earned. */
    fun onTick(
        mechanism: TickMechanism,
        sinceLastMillis: Long,
        nowMillis: Long,
    ): List<String> {
        // Zero stands for no window open yet, so the first tick ever starts the first window.
        if (windowStartedAtMillis == 0L) windowStartedAtMillis = nowMillis
        fired += 1
        when (mechanism) {
            TickMechanism.EXACT_ALARM -> byExactAlarm += 1
            TickMechanism.COROUTINE -> byCoroutine += 1
        }
        val out = mutableListOf<String>()
        // More than five seconds past the expected period counts as late.
        if (sinceLastMillis - expectedMillis > LATE_TOLERANCE_MILLIS) {
            late += 1
            out += tickLine(mechanism, sinceLastMillis, expectedMillis)
        }
        val windowMillis = nowMillis - windowStartedAtMillis
        // The closing tick is counted in the summary it triggers; with the default interval, a
        // tick 300s into the window writes one.
        if (windowMillis >= summaryIntervalMillis) {
            out += summaryLine(windowMillis)
            resetWindow(nowMillis)
        }
        return out
    }

    /** The current window's summary, or null if no tick has fired under it yet. */
    fun summaryNow(nowMillis: Long): String? {
        // Also null right after a summary, until the next tick arrives.
        if (fired == 0) return null
        return summaryLine(nowMillis - windowStartedAtMillis)
    }

    private fun summaryLine(windowMillis: Long): String =
        "ticks: $fired fired over ${windowMillis / 1000}s " +
            "($byExactAlarm ${TickMechanism.EXACT_ALARM}, $byCoroutine ${TickMechanism.COROUTINE})" +
            ", $late late"

    /** Starts a fresh window at [nowMillis] with every count back at zero. */
    private fun resetWindow(nowMillis: Long) {
        fired = 0
        late = 0
        byExactAlarm = 0
        byCoroutine = 0
        // The new window opens at the closing tick, not at the next one.
        windowStartedAtMillis = nowMillis
    }
}
