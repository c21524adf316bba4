package com.minotia.android.data.network

import com.minotia.android.data.audio.ReceiveDiagnostics

/**
 * The rate limiting around Receiver Report *measurement*: decides when a measurement is worth
 * making, and keeps the baseline the next window is measured from.
 *
 * ### Decisions, in the order they are checked
 *
 * 1. **No stats, or no baseline to diff against yet** → nothing to measure, and this is not a
 *    *withhold*. [offer] returns null without counting. The baseline is left to the [committed]
 *    call, which owns opening one.
 * 2. **The last transmission was not acknowledged** → withhold, and do not judge the window at all.
 *    Keep accumulating.
 * 3. **Too little has elapsed** since the baseline → withhold.
 * 4. **Nothing assessable** → withhold.
 * 5. **Too few packets** → withhold. A loss fraction from a handful of packets is noise.
 * 6. Otherwise → hand the block back for the caller to send.
 *
 * The caller reports the outcome through [committed]. Only a sent report moves the baseline, which
 * is what makes the next sent report span everything since the last send.
 *
 * [summary] names the withhold counters `no-ack` / `short-window` / `heard-nothing` /
 * `small-sample`.
 */
class ReceiverReportPacing(
    private val minWindowMillis: Long = MIN_REPORT_WINDOW_MILLIS,
    private val minSamplePackets: Int = ReceiverReportWindow.MIN_SAMPLE_PACKETS,
) {
    private var baseline: ReceiveDiagnostics? = null
    private var baselineAtMillis: Long = 0L

    /** The most recent block committed as sent. */
    var last: ReceiverReportBlock? = null
        private set

    /** Reports committed as sent. */
    var sent: Int = 0
        private set

    /** Withheld because the last transmission was not acknowledged. */
    var withheldNotAcknowledged: Int = 0
        private set

    /** Withheld because the window was shorter than the minimum window. */
    var withheldWindowTooShort: Int = 0
        private set

    /** Withheld with an elapsed window but nothing judgeable. */
    var withheldHeardNothing: Int = 0
        private set

    /** Withheld because the window held too few packets to judge. */
    var withheldSampleTooSmall: Int = 0
        private set

    /** Packets in the most recent window that passed every check. */
    var lastSample: Int = 0
        private set

    /** Packets in the most recent window refused for being too small. */
    var lastRefusedSample: Int = 0
        private set

    /** Every counted attempt withheld, whatever the reason. */
    val withheld: Int
        get() = withheldNotAcknowledged + withheldWindowTooShort + withheldHeardNothing + withheldSampleTooSmall

    /**
     * Forget the baseline, the last block and the samples for a new receive run; the counters are
     * kept. [nowMillis] becomes the window clock.
     */
    fun reset(nowMillis: Long) {
        // With no baseline, every [offer] returns null uncounted until a [committed] call with
        // stats opens one.
        baseline = null
        // The first [committed] call with stats overwrites this when it opens the baseline.
        baselineAtMillis = nowMillis
        last = null
        lastSample = 0
        lastRefusedSample = 0
    }

    /**
     * Judge the window elapsed since the last baseline. Returns the block to transmit, or null if
     * this window must not be reported — see the class docs for the order and reason of each check.
     *
     * [acknowledged] means the most recent transmission was acknowledged.
     *
     * Returning null is *not* a verdict on the link, but apart from a missing stats or baseline it
     * is counted per reason, so a withheld report still leaves a trace.
     */
    fun offer(stats: ReceiveDiagnostics?, nowMillis: Long, acknowledged: Boolean): ReceiverReportBlock? {
        if (stats == null) return null
        // This is checked before acknowledgement, so a run with no baseline never counts a no-ack
        // withhold.
        val previous = baseline ?: return null
        if (!acknowledged) {
            withheldNotAcknowledged++
            return null
        }
        // With the 2000 ms default, a baseline at 10_000 and now at 11_500 gives 1500 ms, which is
        // withheld.
        if (nowMillis - baselineAtMillis < minWindowMillis) {
            withheldWindowTooShort++
            return null
        }
        // The same elapsed time goes in as the window length; [ReceiverReportWindow.measure]
        // rounds it to whole seconds.
        val measurement = ReceiverReportWindow.measure(previous, stats, nowMillis - baselineAtMillis)
        val block = measurement.block
        if (block == null) {
            withheldHeardNothing++
            return null
        }
        // Expected packets are played plus lost. With the default floor of 50, a window of 40 is
        // withheld, but the baseline stays put so the next window includes those 40.
        if (measurement.expectedPackets < minSamplePackets) {
            withheldSampleTooSmall++
            lastRefusedSample = measurement.expectedPackets
            return null
        }
        // Only a window that passes sets this; a refused window records into [lastRefusedSample]
        // instead.
        lastSample = measurement.expectedPackets
        return block
    }

    /**
     * Record the outcome of an [offer].
     *
     * Without [stats] nothing is recorded. A **sent** [report] commits `(stats, now)` as the new
     * baseline so the next one measures from here, and is retained as [last]. A **withheld** report
     * (null) only opens a baseline if there is none yet, so the accumulating window carries on and
     * the next assessable window simply includes the ones just refused.
     */
    fun committed(stats: ReceiveDiagnostics?, nowMillis: Long, report: ReceiverReportBlock?) {
        if (stats == null) return
        // Moving the baseline on a withhold would restart the window every time, so a short or
        // small window could never grow past the floors.
        if (report != null || baseline == null) {
            baseline = stats
            baselineAtMillis = nowMillis
        }
        if (report != null) {
            sent++
            last = report
        }
    }

    /** The receive-close summary, so a receiver that never reported says so instead of staying silent. */
    val summary: String
        get() {
            val lastBlock = last
            val lastDescription = if (lastBlock == null) {
                "none sent"
            } else {
                "last ${lastBlock.windowSeconds}s net=${lastBlock.networkLossTenths / 10.0}% " +
                    "dev=${lastBlock.deviceLossTenths / 10.0}%"
            }
            // For example: "receiver reports: sent=3 withheld(no-ack=0 short-window=5
            // heard-nothing=1 small-sample=2), sample=200 lastRefused=40, last 3s net=0.5%
            // dev=1.2%".
            return "receiver reports: sent=$sent" +
                " withheld(no-ack=$withheldNotAcknowledged" +
                " short-window=$withheldWindowTooShort" +
                " heard-nothing=$withheldHeardNothing" +
                " small-sample=$withheldSampleTooSmall)" +
                ", sample=$lastSample" +
                (if (lastRefusedSample > 0) " lastRefused=$lastRefusedSample" else "") +
                ", $lastDescription"
        }

    companion object {
        /** Default floor on the window length. */
        const val MIN_REPORT_WINDOW_MILLIS = 2_000L
    }
}
