package com.minotia.android.data.audio

/**
 * Everything a playout engine knows about its own ring, for the session's
 * shutdown account. The shape of the misses is captured here rather than a
 * single ratio.
 *
 * All numbers are session-cumulative at the time of the read.
 */
data class PlayoutDetail(
    /** Drains that found the ring empty — one per underrun episode. */
    val starvationEpisodes: Int = 0,
    /** Underruns as counted by the engine. */
    val ringUnderruns: Long = 0,
    /** Audio the underruns cost, in milliseconds. */
    val ringUnderrunMillis: Int = 0,
    /** The output stream's own count; null where the engine has no such counter. */
    val hardwareXRuns: Long? = null,
    /** The worst producer pause observed, in milliseconds. */
    val maxProducerGapMillis: Int = 0,
    /** Slots the producer failed to fill in time. */
    val missedProducerSlots: Int = 0,
    /** Where the ring was sitting at its fullest and emptiest. */
    val maxOccupancyMillis: Int = 0,
    val minOccupancyMillis: Int? = null,
    /** How full the ring was at the worst producer pause. */
    val occupancyAtWorstGapMillis: Int = 0,
) {
    /** True when there is nothing to report. */
    val isEmpty: Boolean
        get() = starvationEpisodes == 0 && ringUnderruns == 0L &&
            maxProducerGapMillis == 0 &&
            missedProducerSlots == 0 && hardwareXRuns == null &&
            minOccupancyMillis == null && occupancyAtWorstGapMillis == 0
}
