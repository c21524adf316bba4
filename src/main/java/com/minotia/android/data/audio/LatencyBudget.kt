package com.minotia.android.data.audio

/**
 * A per-term one-way end-to-end delay budget for the PTT audio path, graded
 * against the ITU-T G.114 limits.
 *
 * The network term is one-way; [oneWayFromRoundTrip] converts a measured
 * round trip into it. The caller supplies whatever it measured.
 *
 * Each term is an independent field. Fields left at zero were not measured
 * (e.g. a playout-only speaker has no encode term), so the budget degrades
 * gracefully to "the terms we have".
 */
data class LatencyBudget(
    /** Local PCM capture buffering before the first sample reaches the encoder. */
    val captureMillis: Int = 0,
    /** Encoder algorithmic + framing delay (e.g. the codec's frame duration). */
    val encodeMillis: Int = 0,
    /** Time a captured frame waits in the send ring; not part of [deviceMillis]. */
    val captureBufferMillis: Int = 0,
    /** One-way network transit. */
    val networkMillis: Int = 0,
    /** Receive-side de-jitter buffer playout delay. */
    val jitterBufferMillis: Int = 0,
    /** Decoder algorithmic delay. */
    val decodeMillis: Int = 0,
    /** On-air PCM playout. */
    val playoutMillis: Int = 0,
    /** True when [networkMillis] is an estimate rather than measured. */
    val networkIsEstimated: Boolean = true,
    /**
     * Where [networkMillis] came from. Only [NetworkTermSource.MEDIA_PATH_PROBE]
     * lets the network term count toward [measuredGrade].
     */
    val networkSource: NetworkTermSource = NetworkTermSource.REST_UPPER_BOUND,
) {
    /** On-device delay: capture, encode, jitter buffer, decode and playout. */
    val deviceMillis: Int
        get() = captureMillis + encodeMillis + jitterBufferMillis + decodeMillis + playoutMillis

    /** End-to-end one-way delay: [deviceMillis] plus the network term. */
    val totalMillis: Int
        get() = deviceMillis + networkMillis

    /**
     * The verdict from measured terms only: [grade] when the network term came
     * from a media-path probe, otherwise the device terms alone.
     */
    val measuredGrade: LatencyGrade
        get() = if (networkSource == NetworkTermSource.MEDIA_PATH_PROBE) grade else gradeFor(deviceMillis)

    /** The ITU-T G.114 verdict from [totalMillis]. */
    val grade: LatencyGrade
        get() = gradeFor(totalMillis)

    /**
     * Both limits are inclusive: exactly 150 ms is GOOD, exactly 400 ms is ACCEPTABLE, 401 ms is
     * TOO_SLOW. Example: device 120 ms plus a REST-estimated 100 ms network term gives grade
     * ACCEPTABLE but measuredGrade GOOD, since only the 120 ms counts.
     */
    private fun gradeFor(millis: Int): LatencyGrade = when {
        millis <= G114_GOOD_MS -> LatencyGrade.GOOD
        millis <= G114_ACCEPTABLE_MS -> LatencyGrade.ACCEPTABLE
        else -> LatencyGrade.TOO_SLOW
    }

    /**
     * oneWayFromRoundTrip rounds odd round trips up: 75 ms gives (75 + 1) / 2 = 38 ms, 80 ms gives
     * 40 ms, and 0 stays 0.
     */
    companion object {
        /** ITU-T G.114: delay up to 150 ms is preferred for interactive speech. */
        const val G114_GOOD_MS: Int = 150

        /**
         * ITU-T G.114: 400 ms is the upper limit for acceptable high-priority
         * interactive quality.
         */
        const val G114_ACCEPTABLE_MS: Int = 400

        /** Half of a measured round trip, rounded up (conservative one-way). */
        fun oneWayFromRoundTrip(roundTripMillis: Int): Int = (roundTripMillis + 1) / 2
    }
}
