package com.minotia.android.data.audio

import kotlin.collections.ArrayDeque

/**
 * Pure bookkeeping for the step-up admission rule. Membership, freshness arithmetic,
 * and reset all live here so they are testable; the coordinator only owns when and how
 * the condition fires and what step-up does about it.
 */
class CleanRunWindow(
    private val requiredObservations: Int = OBSERVATIONS_TO_STEP_UP,
    private val windowMillis: Long = CLEAN_WINDOW_MILLIS,
    private val cleanLossPercent: Double = 2.0,
) {
    private data class Observation(
        val bucket: Long,
        val memberId: String,
        val networkLossPercent: Double,
        val measuredAtMillis: Long,
    )

    private val observations = ArrayDeque<Observation>()
    var admitted: Int = 0
        private set
    var duplicatesIgnored: Int = 0
        private set

    /**
     * Offer a set of fresh reports. The report with the highest loss becomes one
     * observation. Duplicate suppression is per member per 500 ms measurement bucket,
     * counted so a completed run cannot be fabricated by re-reading one outcome.
     */
    fun offer(reports: List<ReceiverReport>, nowMillis: Long) {
        // Rank is loss alone. Ties go to the FIRST in list order.
        val report = reports.maxByOrNull { it.networkLossPercent } ?: return
        // Measurement time is now minus the report's age. For example, now 10_000 ms and age 1.2 s
        // give 8_800 ms, which falls in bucket 17 at 500 ms per bucket.
        val measuredAtMillis = measuredAtOf(report, nowMillis)
        val bucket = measuredAtMillis / MEASUREMENT_BUCKET_MILLIS
        // Only retained observations are checked. Once an entry is evicted past 2 ×
        // requiredObservations (10 by default), the same member and bucket can be admitted again.
        val duplicate = observations.any {
            it.bucket == bucket && it.memberId == report.memberId
        }
        if (duplicate) {
            duplicatesIgnored++
            return
        }
        observations.addLast(
            Observation(
                bucket = bucket,
                memberId = report.memberId,
                networkLossPercent = report.networkLossPercent,
                measuredAtMillis = measuredAtMillis,
            ),
        )
        // The queue keeps at most twice requiredObservations, so isComplete always has enough
        // history.
        admitted++
        while (observations.size > requiredObservations * 2) observations.removeFirst()
    }

    /** True when the last [requiredObservations] gate observations are all clean and
     *  within one window: the freshness arithmetic is `now - oldest age <= window`. */
    fun isComplete(nowMillis: Long): Boolean {
        if (observations.size < requiredObservations) return false
        // takeLast follows insertion order, not measurement time. A later report can carry an
        // earlier measuredAt, so the oldest entry is found with minOf.
        val recent = observations.toList().takeLast(requiredObservations)
        if (recent.any { it.networkLossPercent > cleanLossPercent }) return false
        val oldestMeasuredAt = recent.minOf { it.measuredAtMillis }
        // The window is inclusive. With the oldest entry at 0, now 300_000 is complete and 300_001
        // is not.
        return nowMillis - oldestMeasuredAt <= windowMillis
    }

    /** Fresh start: re-admission waits for a new full window. */
    fun clear() {
        // admitted and duplicatesIgnored are not reset, so stats stay cumulative across clears.
        observations.clear()
    }

    /** Surfaced in stats. */
    fun summary(nowMillis: Long): String {
        val recent = observations.toList().takeLast(requiredObservations)
        // The span is truncated to whole seconds and is 0 when empty.
        val span = if (recent.isEmpty()) 0L else (nowMillis - recent.minOf { it.measuredAtMillis }) / 1000
        val clean = recent.count { it.networkLossPercent <= cleanLossPercent }
        return "clean-run $clean/$requiredObservations over ${span}s (admitted=$admitted dup=$duplicatesIgnored)"
    }

    /** Converts the report's age into a measurement time on the local clock. */
    private fun measuredAtOf(report: ReceiverReport, nowMillis: Long): Long =
        (nowMillis - (report.ageSeconds * 1000.0).toLong())

    companion object {
        const val OBSERVATIONS_TO_STEP_UP = 5
        const val CLEAN_WINDOW_MILLIS = 5 * 60 * 1000L
        const val MEASUREMENT_BUCKET_MILLIS = 500L

        const val FALSIFIERS =
            "bounce within 2 talkspurts; 5 min clean at a degraded rung; step up with " +
                "admitted+5 not reached; loss not falling after a step up"
    }
}
