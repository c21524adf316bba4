package com.minotia.android.service

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The alert chirp: two rising tones with a short gap, and a vibration pattern of the same rhythm.
 */
object AlertTone {
    const val SAMPLE_RATE_HZ = 22050
    const val AMPLITUDE = 0.45

    /** Fade in and out at each tone's edges so it starts and ends without a click. */
    const val FADE_MS = 5

    const val FIRST_TONE_HZ = 880
    const val FIRST_TONE_MS = 90
    const val GAP_MS = 40
    const val SECOND_TONE_HZ = 1320
    const val SECOND_TONE_MS = 130
    /**
     * 90 + 40 + 130 = 260 ms.
     */
    const val TOTAL_MS = FIRST_TONE_MS + GAP_MS + SECOND_TONE_MS

    /** Buzzes in step with the two tones. */
    val VIBRATION_PATTERN = longArrayOf(0L, FIRST_TONE_MS.toLong(), GAP_MS.toLong(), SECOND_TONE_MS.toLong())

    /** The whole chirp as 16-bit PCM: first tone, silence, second tone. */
    fun pcm(sampleRateHz: Int = SAMPLE_RATE_HZ): ShortArray {
        val first = tone(FIRST_TONE_HZ, FIRST_TONE_MS, sampleRateHz)
        // At 22050 Hz the gap is 882 samples. A new ShortArray is zero-filled, which is silence.
        val gapSamples = samplesFor(GAP_MS, sampleRateHz)
        val gap = ShortArray(gapSamples)
        val second = tone(SECOND_TONE_HZ, SECOND_TONE_MS, sampleRateHz)
        val out = ShortArray(first.size + gapSamples + second.size)
        first.copyInto(out)
        gap.copyInto(out, first.size)
        second.copyInto(out, first.size + gapSamples)
        return out
    }

    /** A sine tone with a linear fade at both ends. */
    fun tone(frequencyHz: Int, durationMs: Int, sampleRateHz: Int): ShortArray {
        val samples = samplesFor(durationMs, sampleRateHz)
        // 5 ms is 110 samples. It is capped at half the tone so the fade-in and fade-out never
        // overlap.
        val fade = min(samplesFor(FADE_MS, sampleRateHz), samples / 2)
        val out = ShortArray(samples)
        for (i in 0 until samples) {
            val phase = frequencyHz * 2.0 * PI * i / sampleRateHz
            val envelope = when {
                fade == 0 -> 1.0
                i < fade -> i.toDouble() / fade
                // The last sample gets envelope 0, so each tone ends exactly at zero.
                i >= samples - fade -> (samples - 1 - i).toDouble() / fade
                else -> 1.0
            }
            // The peak is about 0.45 × 32767 ≈ 14745, so the value always fits in a Short.
            out[i] = (sin(phase) * (AMPLITUDE * Short.MAX_VALUE) * envelope).roundToInt().toShort()
        }
        return out
    }

    /**
     * Multiplying as Long avoids Int overflow. The result truncates: 90 ms at 22050 Hz gives 1984
     * samples, not 1984.5.
     */
    fun samplesFor(durationMs: Int, sampleRateHz: Int): Int =
        (durationMs.toLong() * sampleRateHz / 1000L).toInt()
}
