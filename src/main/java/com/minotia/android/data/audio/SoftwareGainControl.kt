package com.minotia.android.data.audio

import kotlin.math.abs
import kotlin.math.exp

/**
 * A software gain stage: follows the signal's envelope and slews the gain towards the level that brings
 * the envelope to [TARGET_PEAK], within [MIN_GAIN] and [MAX_GAIN], limiting the output to [CEILING].
 */
class SoftwareGainControl(
    private val sampleRateHz: Int = 48_000,
) {
    private var envelope = 0.0
    private var gain = 1.0

    /** The gain currently applied. */
    val currentGain: Double get() = gain

    /**
     * Rewrites the frame in place and returns it. Envelope and gain carry over until reset.
     */
    fun process(frame: ShortArray): ShortArray {
        for (i in frame.indices) {
            val sample = frame[i].toDouble()
            val magnitude = abs(sample)
            // Fast in, slow out: the detector jumps to a louder peak at once and decays at the release rate.
            envelope = if (magnitude > envelope) magnitude else envelope + releaseCoefficient * (magnitude - envelope)

            val target = targetGainFor(envelope)
            gain += gainSlewCoefficient * (target - gain)

            // Gain moves per sample, not per frame. The product is held to ±CEILING, then
            // truncated to a Short.
            frame[i] = clamp(limit(sample * gain))
        }
        return frame
    }

    fun reset() {
        envelope = 0.0
        gain = 1.0
    }

    fun targetGainFor(currentEnvelope: Double): Double =
        if (currentEnvelope < SILENCE_FLOOR) {
            1.0
        } else {
            (TARGET_PEAK / currentEnvelope).coerceIn(MIN_GAIN, MAX_GAIN)
        }

    // A single pole over the given time constant in samples: α = 1 - e^(-1/n).
    private fun coefficientFor(milliseconds: Double): Double {
        // At 48 kHz, 400 ms gives n = 19,200 and α ≈ 0.000052. 20 ms gives n = 960 and α ≈
        // 0.00104.
        val frames = sampleRateHz * milliseconds / 1_000.0
        // At one sample or less, α = 1, so the state follows its input at once.
        return if (frames <= 1.0) 1.0 else 1.0 - exp(-1.0 / frames)
    }

    private fun limit(value: Double): Double = value.coerceIn(-CEILING, CEILING)

    private fun clamp(value: Double): Short = value.coerceIn(-32768.0, 32767.0).toInt().toShort()

    private val attackCoefficient = coefficientFor(ATTACK_MS)
    private val releaseCoefficient = coefficientFor(RELEASE_MS)
    private val gainSlewCoefficient = coefficientFor(GAIN_SLEW_MS)

    companion object {
        /** Peak level the gain aims for. */
        const val TARGET_PEAK = 16_383.5

        /** Hard ceiling on whatever the gain produces. */
        const val CEILING = 31_128.649999999998

        /** Below this envelope the gain target stays at 1, so noise is not boosted. */
        const val SILENCE_FLOOR = 163.835

        const val MAX_GAIN = 8.0

        const val MIN_GAIN = 0.25

        const val ATTACK_MS = 5.0

        const val RELEASE_MS = 400.0

        /** Time constant of the gain's approach to its target. */
        const val GAIN_SLEW_MS = 20.0
    }
}
