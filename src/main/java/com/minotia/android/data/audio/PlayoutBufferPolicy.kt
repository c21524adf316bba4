package com.minotia.android.data.audio

/**
 * How much audio the native playout ring holds, decided once per render
 * instance.
 *
 * The initial depth is a number of 20 ms writes plus a safety margin of
 * device bursts, bounded by an absolute ceiling. A ring that starves is
 * measured and self-corrects via [shouldGrow] and [grow].
 */
object PlayoutBufferPolicy {
    /** Start this many writes' worth of frames deep, on top of the safety bursts. */
    const val START_WRITE_FRAMES: Int = 3

    /** Keep a device's own burst granularity under the cushion in any case. */
    const val SAFETY_BURSTS: Int = 2

    /** The burst size assumed where the device's burst size cannot be read. */
    const val FALLBACK_BURST_FRAMES: Int = 192

    /** An absolute ceiling on the buffer depth. */
    const val MAX_BUFFER_MILLIS: Int = 120

    /** Underruns this close to stream start are settling, not the buffer
     *  being too shallow. */
    const val SETTLING_WINDOW_MILLIS: Long = 10_000L

    const val MIN_GROWTH_BURSTS: Int = 1
    const val MIN_BURSTS: Int = 2

    /**
     * From 3264 frames, growing by the factor gives 4896, which beats 3264 + 192, so the ring
     * grows to 4896.
     */
    const val GROWTH_FACTOR: Double = 1.5
    const val GROWTH_COOLDOWN_MILLIS: Long = 2_000L
    const val MAX_GROWTHS_PER_SESSION: Int = 3

    /** How many underruns before the ring is considered too shallow to hold up. */
    const val UNDERRUNS_BEFORE_GROWING: Int = 1

    /**
     * The depth a session gets before it measures anything.
     *
     * A remembered depth, when present, replaces the prediction from device
     * geometry but never drops below the safety floor. The result is always
     * clamped to [maxFrames].
     */
    fun initialFrames(
        burstFrames: Int,
        sampleRateHz: Int,
        frameMillis: Int = FRAME_DURATION_MILLIS,
        remembered: Int = 0,
    ): Int {
        // A zero or negative burst is treated as 1 frame, so the floor is never zero.
        val burst = burstFrames.coerceAtLeast(1)
        // At 48 kHz with 20 ms writes this is 960 frames.
        val writeFrames = sampleRateHz * frameMillis / 1000
        val floorFrames = burst * SAFETY_BURSTS
        // At 48 kHz with a 192-frame burst: 960 * 3 + 192 * 2 = 3264 frames, about 68 ms.
        val predicted = writeFrames * START_WRITE_FRAMES + floorFrames
        // A measurement supersedes the prediction but never the floor, and it
        // stays subject to the ceiling below.
        val wanted = if (remembered > 0) maxOf(remembered, floorFrames) else predicted
        // The ceiling is applied last, so it wins when a large burst pushes the floor past it.
        return wanted
            .coerceAtLeast(floorFrames)
            .coerceAtMost(maxFrames(sampleRateHz))
    }

    /**
     * At 48 kHz this is 5760 frames (120 ms).
     */
    fun maxFrames(sampleRateHz: Int): Int = sampleRateHz * MAX_BUFFER_MILLIS / 1000

    /** True once enough underruns have occurred since the last change to warrant growing. */
    fun shouldGrow(underrunsSinceLastChange: Int): Boolean =
        underrunsSinceLastChange >= UNDERRUNS_BEFORE_GROWING

    /**
     * Grows by [GROWTH_FACTOR] or by at least one burst, whichever is larger,
     * capped at [maxFrames].
     */
    fun grow(currentFrames: Int, burstFrames: Int, sampleRateHz: Int): Int =
        maxOf(
            (currentFrames * GROWTH_FACTOR).toInt(),
            currentFrames + burstFrames.coerceAtLeast(1),
        ).coerceAtMost(maxFrames(sampleRateHz))

    /**
     * Growth is permitted when the session has grown fewer than
     * [MAX_GROWTHS_PER_SESSION] times, the buffer is below its ceiling, and
     * enough time has passed since the last growth. The cooldown ensures that
     * a burst of consecutive underruns cannot grow the buffer multiple times
     * without an intervening quiet period.
     */
    fun mayGrow(
        currentFrames: Int,
        sampleRateHz: Int,
        growthsThisSession: Int,
        millisSinceLastGrowth: Long,
    ): Boolean =
        currentFrames < maxFrames(sampleRateHz) &&
            growthsThisSession < MAX_GROWTHS_PER_SESSION &&
            millisSinceLastGrowth >= GROWTH_COOLDOWN_MILLIS

    /**
     * Multiplying in Long keeps frames * 1000 from overflowing Int. A non-positive rate yields 0
     * rather than dividing by zero.
     */
    fun millisFor(frames: Int, sampleRateHz: Int): Int =
        if (sampleRateHz <= 0) 0 else (frames * 1000L / sampleRateHz).toInt()
}
