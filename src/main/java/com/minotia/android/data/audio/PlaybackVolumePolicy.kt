package com.minotia.android.data.audio

import kotlin.math.roundToInt

/**
 * Maps the Android media-stream volume index to a user-facing recommendation.
 *
 * The index is converted to an approximate sound-pressure level so the
 * warning can be expressed in terms of the level the loudspeaker will reach.
 */
object PlaybackVolumePolicy {
    /** A typical handset loudspeaker, dB SPL at full volume. */
    const val LOUDSPEAKER_MAX_DB_SPL = 80.0

    /** Noise the voice has to rise above to be worth playing at all. */
    const val ASSUMED_AMBIENT_DB_SPL = 65.0

    /** How far above the noise floor the voice must land. */
    const val INTELLIGIBILITY_MARGIN_DB = 10.0

    /** The span of the curve used when translating index to dB. */
    const val CURVE_RANGE_DB = 58.0

    /**
     * The lowest index whose playback is still intelligible: ambient noise
     * plus the margin, converted back to an index fraction on the curve.
     *
     * Approximately 91% of the maximum index, clamped to a minimum of 1 and maximum of
     * the stream's own maximum. Returns 0 when the stream has no audible range.
     */
    fun minimumAudibleIndex(max: Int): Int {
        if (max <= 0) return 0
        val requiredDb = ASSUMED_AMBIENT_DB_SPL + INTELLIGIBILITY_MARGIN_DB
        // With the constants this is (75 - 22) / 58 ≈ 0.914, so a 15-step stream needs 13.7, which
        // rounds to 14.
        val fraction = (requiredDb - (LOUDSPEAKER_MAX_DB_SPL - CURVE_RANGE_DB)) / CURVE_RANGE_DB
        // The lower bound of 1 keeps a tiny max from rounding down to 0, which would make
        // isTooQuiet never fire.
        return (max * fraction).roundToInt().coerceIn(1, max)
    }

    /** True when the index is below [minimumAudibleIndex] on a stream with an audible range. */
    fun isTooQuiet(index: Int, max: Int): Boolean {
        if (max <= 0) return false
        return index < minimumAudibleIndex(max)
    }

    /**
     * The index to recommend: the same [minimumAudibleIndex] the warning keys
     * off, so following the recommendation clears the warning.
     */
    fun recommendedIndex(max: Int): Int = minimumAudibleIndex(max)

    /** Approximate SPL in dB for an index, linear in the index fraction over [CURVE_RANGE_DB]. */
    fun expectedLevelDbSpl(index: Int, max: Int): Double {
        if (max <= 0) return 0.0
        // A zero or negative index reports 0.0, not the 22 dB bottom of the curve, so a muted
        // stream reads as silent.
        if (index <= 0) return 0.0
        val ratio = index.toDouble() / max
        // Each step of index fraction adds CURVE_RANGE_DB dB: with a max of 15, index 14 gives 80
        // - (1/15) * 58 ≈ 76.1 dB.
        return LOUDSPEAKER_MAX_DB_SPL - (1.0 - ratio) * CURVE_RANGE_DB
    }
}
