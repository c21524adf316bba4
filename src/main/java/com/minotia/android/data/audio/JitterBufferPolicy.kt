package com.minotia.android.data.audio

/**
 * The rules for resizing a [JitterBuffer] from the estimate [JitterEstimator] produces.
 *
 * **Grow at once, shrink one frame at a time.** Jumping straight to a smaller target would
 * release a run of surplus frames at once; stepping down one frame every
 * [SHRINK_INTERVAL_PACKETS] packets avoids that.
 */
object JitterBufferPolicy {

    /** Shallowest depth, in frames. */
    const val MIN_DEPTH_FRAMES = 3

    /** Deepest depth we will hold, in frames. */
    const val MAX_DEPTH_FRAMES = 10

    /** Headroom above the measured jitter, as a multiple of it. */
    const val JITTER_MULTIPLE = 2.0

    /** Packets to accept between one-frame shrinks. */
    const val SHRINK_INTERVAL_PACKETS = 16

    /**
     * The depth the jitter calls for, in frames of [frameMillis], never outside
     * [minDepth]..[maxDepth]. The `+1` is the frame playout waits on, on top of the headroom.
     */
    fun targetDepth(
        jitterMillis: Double,
        frameMillis: Int = FRAME_DURATION_MILLIS,
        minDepth: Int = MIN_DEPTH_FRAMES,
        maxDepth: Int = MAX_DEPTH_FRAMES,
    ): Int {
        require(frameMillis > 0) { "frameMillis must be positive, was $frameMillis" }
        // coerceIn below would throw on its own when minDepth exceeds maxDepth. This check fails
        // earlier, with the values in the message.
        require(minDepth in 1..maxDepth) {
            "minDepth $minDepth out of range for maxDepth $maxDepth"
        }
        // Jitter of 25 ms with 20 ms frames gives ceil(2.5) + 1 = 4. Zero jitter gives 1, which is
        // then raised to minDepth.
        val wanted = kotlin.math.ceil(jitterMillis * JITTER_MULTIPLE / frameMillis).toInt() + 1
        return wanted.coerceIn(minDepth, maxDepth)
    }

    /**
     * Where the buffer should go next: up to [target] at once, or one frame down toward it once
     * at least [SHRINK_INTERVAL_PACKETS] packets have passed since the last shrink.
     */
    fun step(current: Int, target: Int, packetsSinceLastShrink: Int = Int.MAX_VALUE): Int = when {
        target > current -> target
        // With the default count of Int.MAX_VALUE, every call where target is below current steps
        // down one frame.
        target < current && packetsSinceLastShrink >= SHRINK_INTERVAL_PACKETS -> current - 1
        else -> current
    }
}
