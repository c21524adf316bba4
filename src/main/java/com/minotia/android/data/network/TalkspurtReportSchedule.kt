package com.minotia.android.data.network

/**
 * Arms at most one report per talkspurt, to be offered [afterMillis] after the
 * talkspurt starts.
 */
class TalkspurtReportSchedule(private val afterMillis: Long = REPORT_AFTER_TALKSPURT_START_MILLIS) {

    /** Whether a report is armed for the current talkspurt and not yet offered. */
    private var pending = false

    /** Reports armed so far, at most one per talkspurt. */
    var armed: Int = 0
        private set
    /**
     * Counts talkspurt starts that armed nothing because a report was still pending.
     */
    var suppressed: Int = 0
        private set

    /**
     * The delay before a talkspurt's first report, or `null` when one is already
     * pending this talkspurt — in which case nothing re-arms.
     */
    fun onTalkspurtStarted(): Long? {
        if (pending) {
            suppressed++
            return null
        }
        pending = true
        armed++
        return afterMillis
    }

    /**
     * Until this or reset runs, every later talkspurt start is only counted as suppressed.
     */
    fun onOffered() { pending = false }

    /**
     * Drops a pending report; armed and suppressed keep their totals.
     */
    fun reset() { pending = false }

    val summary: String
        get() = "talkspurt reports: armed=$armed suppressed=$suppressed"
}

const val REPORT_AFTER_TALKSPURT_START_MILLIS = 2000L
