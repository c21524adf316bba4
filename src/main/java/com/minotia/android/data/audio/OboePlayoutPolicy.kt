package com.minotia.android.data.audio

/**
 * Sizing arithmetic for the Oboe playout ring, kept free of Android so it can be tested without a
 * device.
 */
object OboePlayoutPolicy {

    /**
     * With 192-frame bursts at 48 kHz, prime is 192 + 960 × 2 = 2112 frames, and capacity is
     * max(14400, 4224) = 14400 frames.
     */
    const val COVERED_MISSED_SLOTS = 1

    /**
     * Raising either slot count grows the priming point, and capacity follows once twice the prime
     * exceeds 300 ms.
     */
    const val MARGIN_BURSTS = 1

    /** Target for shared and unknown sharing grants. */
    const val SHARED_TARGET_MILLIS = 50

    /** Target for an exclusive sharing grant. */
    const val EXCLUSIVE_TARGET_MILLIS = 30

    /** Smallest ring capacity. */
    const val CAPACITY_MILLIS = 300

    /** The frame duration the transport delivers, passed to the native stream as its producer interval. */
    const val PRODUCER_DELIVERY_MILLIS = 20

    /** Priming point: one burst (192 frames when unknown) plus two producer frames. */
    fun primeFrames(burstFrames: Int, sampleRateHz: Int): Int =
        (if (burstFrames > 0) burstFrames else PlayoutBufferPolicy.FALLBACK_BURST_FRAMES) +
            framesFor(PRODUCER_DELIVERY_MILLIS, sampleRateHz) * (COVERED_MISSED_SLOTS + MARGIN_BURSTS)

    /** Capacity, never below 2× the priming point, so priming never fills the whole ring. */
    fun capacityFrames(burstFrames: Int, sampleRateHz: Int): Int =
        maxOf(framesFor(CAPACITY_MILLIS, sampleRateHz), 2 * primeFrames(burstFrames, sampleRateHz))

    /** The sharing grant selects the target; an UNKNOWN grant takes the larger one. */
    fun targetMillis(sharing: OboeSharing): Int =
        if (sharing == OboeSharing.EXCLUSIVE) EXCLUSIVE_TARGET_MILLIS else SHARED_TARGET_MILLIS

    // Rounds up, so a partial frame counts as a whole one.
    fun framesFor(millis: Int, sampleRateHz: Int): Int =
        if (millis <= 0 || sampleRateHz <= 0) 0 else ((millis.toLong() * sampleRateHz + 999L) / 1000L).toInt()

    /**
     * Truncates, unlike framesFor: 1000 frames at 48 kHz give 20 ms, not 21.
     */
    fun millisFor(frames: Int, sampleRateHz: Int): Int =
        if (frames <= 0 || sampleRateHz <= 0) 0 else (frames * 1000L / sampleRateHz).toInt()
}
