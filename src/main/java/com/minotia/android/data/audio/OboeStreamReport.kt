package com.minotia.android.data.audio

/**
 * A decoded snapshot of an open stream's health, named and typed for Kotlin.
 *
 * It answers, at a glance, two questions:
 *  - **Is it on the fast path?** That is, *Exclusive* sharing with *LowLatency* performance.
 *  - **Is it draining?** A climbing [ringUnderruns] means the producer ring ran dry.
 *
 * **Units.** Occupancy-shaped values are stored in **frames**; the millisecond views are derived
 * from them with [OboePlayoutPolicy] and the report's [sampleRateHz].
 */
data class OboeStreamReport(
    /** Times the producer ring ran dry. */
    val ringUnderruns: Long = 0,
    /** Frames played out empty — the *duration* of the drought, which a count cannot show. */
    val ringUnderrunFrames: Long = 0,
    val lastUnderrunAtMillis: Long? = null,
    /** `null` where the engine reports no value. */
    val hardwareXRuns: Long? = null,

    val framesPerBurst: Int = 0,
    val hardwareBufferFrames: Int = 0,
    val sharing: OboeSharing = OboeSharing.UNKNOWN,
    val performance: OboePerformance = OboePerformance.UNKNOWN,
    val api: OboeApi = OboeApi.UNKNOWN,

    val ringOccupancyFrames: Int = 0,
    val ringCapacityFrames: Int = 0,
    val primeFrames: Int = 0,
    val framesWritten: Long = 0,

    val open: Boolean = false,
    val started: Boolean = false,
    val lastErrorCode: Int = 0,
    val callbacks: Long = 0,
    val sampleRateHz: Int = 0,

    /** Ring-empty episodes. */
    val starvationEpisodes: Long = 0,
    /** Longest producer silence, in milliseconds. */
    val maxProducerGapMillis: Long = 0,
    /** Producer slots that never turned up. */
    val missedProducerSlots: Long = 0,
    val maxOccupancyFrames: Int = 0,
    /** `null` when the engine reported a negative (absent) value. */
    val minOccupancyFrames: Int? = null,
    /** How full the ring was when the worst producer gap was detected. */
    val occupancyAtWorstGapFrames: Int = 0,
) {
    /** Ring occupancy plus the hardware buffer, in milliseconds. */
    val playoutMillis: Int
        get() = OboePlayoutPolicy.millisFor(ringOccupancyFrames, sampleRateHz) +
            OboePlayoutPolicy.millisFor(hardwareBufferFrames, sampleRateHz)

    /**
     * The count of frames played out empty, shown as time at the report's sample rate.
     */
    val ringUnderrunMillis: Int
        get() = OboePlayoutPolicy.millisFor(ringUnderrunFrames.toInt(), sampleRateHz)

    /**
     * The target depends on sharing mode alone; performance mode does not change it.
     */
    val targetMillis: Int
        get() = OboePlayoutPolicy.targetMillis(sharing)

    /**
     * Both halves must match, so an UNKNOWN sharing or performance value never counts as the fast
     * path.
     */
    val onFastPath: Boolean get() = sharing == OboeSharing.EXCLUSIVE && performance == OboePerformance.LOW_LATENCY

    /** A one-line label for the stats panel's engine column. */
    val engineLabel: String
        get() = buildString {
            // For example, "oboe/aaudio/exclusive/lowlatency burst=192 hw=384 prime=960".
            append("oboe/")
            append(
                when (api) {
                    OboeApi.AAUDIO -> "aaudio"
                    OboeApi.OPENSLES -> "opensles"
                    OboeApi.UNKNOWN -> "unknown"
                },
            )
            append('/')
            append(
                when (sharing) {
                    OboeSharing.EXCLUSIVE -> "exclusive"
                    OboeSharing.SHARED -> "shared"
                    OboeSharing.UNKNOWN -> "unknown"
                },
            )
            append('/')
            append(
                when (performance) {
                    OboePerformance.LOW_LATENCY -> "lowlatency"
                    OboePerformance.POWER_SAVING -> "powersaving"
                    OboePerformance.NONE -> "none"
                    OboePerformance.UNKNOWN -> "unknown"
                },
            )
            append(" burst=").append(framesPerBurst)
            append(" hw=").append(hardwareBufferFrames)
            append(" prime=").append(primeFrames)
        }

    companion object {
        /**
         * This is the minimum array length [from] accepts, covering slot indices 0 through 23.
         */
        const val SLOT_COUNT = 24

        // Slot indices in the engine's stats array.
        private const val RING_UNDERRUNS = 0
        /**
         * Slots named SAMPLES hold interleaved sample counts, and [from] divides them by the
         * channel count to get frames. The other slots are used as they come.
         */
        private const val RING_UNDERRUN_SAMPLES = 1
        private const val LAST_UNDERRUN_MILLIS = 2
        private const val HARDWARE_XRUNS = 3
        private const val FRAMES_PER_BURST = 4
        private const val HARDWARE_BUFFER_FRAMES = 5
        private const val SHARING = 6
        private const val PERFORMANCE = 7
        private const val API = 8
        private const val RING_OCCUPANCY_SAMPLES = 9
        private const val SAMPLES_WRITTEN = 10
        private const val OPEN = 11
        private const val STARTED = 12
        private const val LAST_ERROR = 13
        private const val CALLBACKS = 14
        private const val RING_CAPACITY_SAMPLES = 15
        private const val PRIME_SAMPLES = 16
        private const val SAMPLE_RATE = 17
        private const val STARVATION_EPISODES = 18
        private const val MAX_PRODUCER_GAP_MILLIS = 19
        private const val MISSED_PRODUCER_SLOTS = 20
        private const val MAX_OCCUPANCY_SAMPLES = 21
        private const val MIN_OCCUPANCY_SAMPLES = 22
        private const val OCCUPANCY_AT_WORST_GAP_SAMPLES = 23

        /**
         * Decodes the engine's fixed `long` layout.
         * Interleaved samples are translated back to frames by [channelCount]; a buffer shorter than
         * [SLOT_COUNT] or a non-positive channel count yields a default report.
         */
        fun from(stats: LongArray, channelCount: Int): OboeStreamReport {
            // This guard stops an out-of-bounds read on a short array and a Long division by zero
            // when there are no channels.
            if (stats.size < SLOT_COUNT || channelCount <= 0) return OboeStreamReport()

            // Integer division drops any partial frame. For example, 4801 samples over 2 channels
            // gives 2400 frames.
            fun framesOf(slot: Int): Int = (stats[slot] / channelCount).toInt()

            // A negative value in the last-underrun, xrun or minimum-occupancy slot means "absent"
            // and becomes null. The remaining slots are taken as they come.
            return OboeStreamReport(
                ringUnderruns = stats[RING_UNDERRUNS],
                ringUnderrunFrames = stats[RING_UNDERRUN_SAMPLES] / channelCount,
                lastUnderrunAtMillis = stats[LAST_UNDERRUN_MILLIS].takeUnless { it < 0 },
                hardwareXRuns = stats[HARDWARE_XRUNS].takeUnless { it < 0 },
                framesPerBurst = stats[FRAMES_PER_BURST].toInt(),
                hardwareBufferFrames = stats[HARDWARE_BUFFER_FRAMES].toInt(),
                sharing = when (stats[SHARING]) {
                    // Any sharing code other than 0 or 1 becomes UNKNOWN instead of throwing,
                    // which keeps [onFastPath] false.
                    0L -> OboeSharing.EXCLUSIVE
                    1L -> OboeSharing.SHARED
                    else -> OboeSharing.UNKNOWN
                },
                performance = when (stats[PERFORMANCE]) {
                    // Any performance code outside 0..2 becomes UNKNOWN. That is different from
                    // NONE, which the engine reports as 0.
                    0L -> OboePerformance.NONE
                    1L -> OboePerformance.POWER_SAVING
                    2L -> OboePerformance.LOW_LATENCY
                    else -> OboePerformance.UNKNOWN
                },
                api = when (stats[API]) {
                    // API code 0 and any unlisted code both become UNKNOWN.
                    1L -> OboeApi.OPENSLES
                    2L -> OboeApi.AAUDIO
                    else -> OboeApi.UNKNOWN
                },
                ringOccupancyFrames = framesOf(RING_OCCUPANCY_SAMPLES),
                ringCapacityFrames = framesOf(RING_CAPACITY_SAMPLES),
                primeFrames = framesOf(PRIME_SAMPLES),
                framesWritten = stats[SAMPLES_WRITTEN] / channelCount,
                open = stats[OPEN] != 0L,
                started = stats[STARTED] != 0L,
                lastErrorCode = stats[LAST_ERROR].toInt(),
                callbacks = stats[CALLBACKS],
                sampleRateHz = stats[SAMPLE_RATE].toInt(),
                starvationEpisodes = stats[STARVATION_EPISODES],
                maxProducerGapMillis = stats[MAX_PRODUCER_GAP_MILLIS],
                missedProducerSlots = stats[MISSED_PRODUCER_SLOTS],
                maxOccupancyFrames = framesOf(MAX_OCCUPANCY_SAMPLES),
                minOccupancyFrames = stats[MIN_OCCUPANCY_SAMPLES]
                    .takeIf { it >= 0 }
                    ?.let { (it / channelCount).toInt() },
                occupancyAtWorstGapFrames = framesOf(OCCUPANCY_AT_WORST_GAP_SAMPLES),
            )
        }
    }
}
