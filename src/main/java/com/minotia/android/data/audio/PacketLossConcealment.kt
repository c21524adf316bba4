package com.minotia.android.data.audio

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Packet-loss concealment in the PCM domain.
 *
 * A lost frame is synthesised from the prior frame: the speech pitch period is estimated
 * and that periodic cycle is continued, fading the fill out across a run of consecutive
 * losses and crossfading back into the first real frame that follows.
 *
 * All frames are mono 16-bit little-endian PCM, expressed as [ShortArray] internally.
 */
object PacketLossConcealment {

    /** Lowest pitch searched for, in Hz — sets the longest lag. */
    const val MIN_PITCH_HZ = 60

    /** Highest pitch searched for, in Hz — sets the shortest lag. */
    const val MAX_PITCH_HZ = 400

    /** How much of the tail of the prior frame the autocorrelation correlates over. */
    const val CORRELATION_WINDOW_MS = 5

    /** Fade-in applied to the first received frame after a run of losses, so the seam with
     *  the concealed fill does not click. */
    const val SEAM_FADE_MS = 2

    /**
     * Once this many consecutive frames have been concealed, the fade ramp has reached zero
     * and further concealment emits silence.
     */
    const val MAX_CONSECUTIVE_FRAMES = 5

    /**
     * Result of one concealment step.
     *
     * @param samples the synthesised mono frame.
     * @param periodSamples the estimated speech pitch period (in samples).
     * @param nextPhase the sample position within [periodSamples] to continue from, so a
     *   following fill keeps consuming the one continuous cycle.
     */
    data class Concealed(
        val samples: ShortArray,
        val periodSamples: Int,
        val nextPhase: Int = 0,
    ) {
        /**
         * Overridden because a data class would compare ShortArray by reference. Here two results
         * with equal sample contents are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Concealed &&
                other.periodSamples == periodSamples &&
                other.nextPhase == nextPhase &&
                other.samples.contentEquals(samples)

        override fun hashCode(): Int =
            (samples.contentHashCode() * 31 + periodSamples) * 31 + nextPhase
    }

    /**
     * Synthesise a fill for one lost frame.
     *
     * @param previous the most recent known frame — the last real frame initially, or the
     *   prior concealed fill while a run of losses continues.
     * @param consecutiveIndex how many consecutive frames have already been concealed
     *   (0 for the first loss after real audio); drives the fade ramp.
     * @param startPhase where in [previous]'s pitch cycle to begin; 0 starts on the cycle.
     */
    fun conceal(
        previous: ShortArray,
        consecutiveIndex: Int,
        sampleRateHz: Int,
        startPhase: Int = 0,
    ): Concealed {
        // Empty input gives period 0, which makes recover a no-op for this fill.
        if (previous.isEmpty()) return Concealed(previous, periodSamples = 0)
        val period = bestPeriod(previous, sampleRateHz)
        // Each fill starts at the gain the previous fill ended on, so the fade is continuous
        // across the run. Index 0 goes 1.0→0.8, index 1 goes 0.8→0.6, and index 4 goes 0.2→0.0.
        val gainStart = if (consecutiveIndex <= 0) 1.0 else gainFor(consecutiveIndex - 1)
        val gainEnd = gainFor(consecutiveIndex)
        // A non-positive period cannot index a cycle, so it begins at 0.
        val startIndex = if (period > 0) circleWrap(startPhase, period) else 0
        // From index 5 on, both gains are zero. The result is silence, but period and phase are
        // still returned.
        if (gainStart <= 0.0 && gainEnd <= 0.0) {
            return Concealed(ShortArray(previous.size), period, startIndex)
        }
        // The last period samples of previous form the cycle that is repeated. bestPeriod keeps
        // period within 1..previous.size, so this index is never negative.
        val lastCycleStart = previous.size - period
        val out = ShortArray(previous.size) { i ->
            val source = previous[lastCycleStart + circleWrap(startIndex + i, period)]
            // The gain uses (i + 1), so the final sample lands exactly on gainEnd, where the next
            // fill's gainStart picks up.
            val gain = gainStart + (gainEnd - gainStart) * (i + 1) / previous.size.toDouble()
            clamp(source * gain)
        }
        // The phase after a whole frame, e.g. 160 samples over a period of 60 gives 40. A
        // following fill passes it as startPhase.
        val nextIndex = circleWrap(startIndex + previous.size, period)
        return Concealed(out, period, nextIndex)
    }

    /**
     * Smooth the first just-received frame back in over [Concealed]'s tail, so the seam with
     * an already-played fill does not click. A no-op when there was no fill to fade out of.
     */
    fun recover(
        recovered: ShortArray,
        lastConcealed: Concealed?,
        sampleRateHz: Int,
    ): ShortArray {
        if (lastConcealed == null || recovered.isEmpty()) return recovered
        val previous = lastConcealed.samples
        val period = lastConcealed.periodSamples
        if (previous.isEmpty() || period <= 0) return recovered
        // 2 ms at 8000 Hz is 16 samples and at 48000 Hz is 96, never more than half of recovered.
        val fadeLength = fadeSamples(recovered.size, sampleRateHz)
        if (fadeLength == 0) return recovered
        val out = recovered.copyOf()
        val lastCycleStart = previous.size - period
        for (i in 0 until fadeLength) {
            // The weight is 0 at i = 0, so the seam starts fully on the concealed cycle. Samples
            // past fadeLength are left untouched.
            val mix = raisedCosine(i, fadeLength)
            val concealed = previous[lastCycleStart + (i % period)]
            out[i] = clamp(concealed * (1.0 - mix) + recovered[i] * mix)
        }
        return out
    }

    /**
     * Estimate the speech pitch period of [frame] by autocorrelation, searching the lags
     * corresponding to [MIN_PITCH_HZ]..[MAX_PITCH_HZ]. Returns the lag (in samples) whose
     * correlation with the frame's tail scores highest.
     */
    fun bestPeriod(frame: ShortArray, sampleRateHz: Int): Int {
        // At 8000 Hz the lag search covers 20..133 samples and the window is 40 samples. At 48000
        // Hz it covers 120..800, limited by frame.size - windowSamples.
        val minPeriod = (sampleRateHz / MAX_PITCH_HZ).coerceAtLeast(1)
        val windowSamples = (sampleRateHz * CORRELATION_WINDOW_MS / 1000).coerceAtMost(frame.size / 2)
        // A frame too short for any window falls back to the shortest lag, kept within
        // 1..frame.size.
        if (windowSamples <= 0) return minPeriod.coerceAtMost(frame.size).coerceAtLeast(1)
        val maxPeriod = (sampleRateHz / MIN_PITCH_HZ).coerceAtMost(frame.size - windowSamples)
        if (maxPeriod <= minPeriod) return minPeriod.coerceAtMost(frame.size).coerceAtLeast(1)

        var bestPeriod = minPeriod
        var bestScore = -Double.MAX_VALUE
        for (period in minPeriod..maxPeriod) {
            val windowStart = frame.size - windowSamples
            val lagStart = frame.size - period - windowSamples
            if (lagStart < 0) break
            var cross = 0.0
            var energyLag = 0.0
            for (i in 0 until windowSamples) {
                val newest = frame[windowStart + i].toDouble()
                val older = frame[lagStart + i].toDouble()
                cross += newest * older
                energyLag += older * older
            }
            // Normalised by the lag energy only. The newest window's energy is the same for every
            // lag, so it cannot change the ranking. A silent lag scores 0.
            val score = if (energyLag <= 0.0) 0.0 else cross / sqrt(energyLag)
            // A strict comparison keeps the shortest lag when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestPeriod = period
            }
        }
        return bestPeriod
    }

    /** [SEAM_FADE_MS] expressed in samples, capped to half the frame it tapers into. */
    fun fadeSamples(frameSamples: Int, sampleRateHz: Int): Int {
        // Integer arithmetic: 44100 Hz × 2 / 1000 = 88 samples.
        val fade = (sampleRateHz * SEAM_FADE_MS / 1000).coerceAtMost(frameSamples / 2)
        return fade.coerceAtLeast(0)
    }

    /** Linear fade-out gain for the [consecutiveIndex]-th consecutive concealed frame
     *  (0-based), ramping to zero by [MAX_CONSECUTIVE_FRAMES]. */
    fun gainFor(consecutiveIndex: Int): Double {
        if (consecutiveIndex < 0) return 0.0
        if (consecutiveIndex >= MAX_CONSECUTIVE_FRAMES) return 0.0
        // Index 0 gives 0.8, index 3 gives 0.2, and index 4 reaches 0.0.
        return 1.0 - (consecutiveIndex + 1).toDouble() / MAX_CONSECUTIVE_FRAMES
    }

    /** Half-raised-cosine crossfade weight: 0 at the start, 1 at the end. */
    private fun raisedCosine(index: Int, length: Int): Double =
        0.5 - 0.5 * cos(Math.PI * index / length)

    /** Non-negative modulo, so a negative phase still lands inside the cycle. */
    private fun circleWrap(position: Int, period: Int): Int =
        ((position % period) + period) % period

    /**
     * Saturates out-of-range values instead of letting them wrap around. toInt truncates toward
     * zero.
     */
    private fun clamp(value: Double): Short =
        value.coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()
}
