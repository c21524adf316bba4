package com.minotia.android.data.audio

import java.io.ByteArrayOutputStream

/**
 * Accumulates both the **captured** local PCM and the **encoded** frames, so a
 * session can be exported as a WAV file and an encoded container.
 *
 * Captured PCM is hard-capped at [MAX_SECONDS] to bound memory; once the cap is
 * hit the recorder is marked [truncated] and encoded frames stop being kept too.
 */
class LoopbackRecorder(
    private val sampleRateHz: Int = 48_000,
    private val channelCount: Int = 1,
    private val frameMillis: Int = FRAME_DURATION_MILLIS,
) {
    private val pcm = ByteArrayOutputStream()
    private val encoded = ByteArrayOutputStream() // u32-length-prefixed records, no header

    var capturedFrames = 0
        private set
    var encodedFrames = 0
        private set
    var truncated = false
        private set

    /**
     * 48,000 × 30 × 1 × 2 = 2,880,000 bytes at the defaults.
     */
    private val maxPcmBytes: Int get() = sampleRateHz * MAX_SECONDS * channelCount * 2 // s16le

    /**
     * Counts captured frames only; encoded frames alone do not make this true.
     */
    val hasAudio: Boolean get() = capturedFrames > 0

    val capturedMillis: Int get() = LoopbackFormat.pcmDurationMillis(pcm.size(), sampleRateHz, channelCount)

    fun recordCaptured(frame: ByteArray) {
        // A frame that would cross the cap is dropped whole rather than partly written.
        if (pcm.size() + frame.size > maxPcmBytes) { truncated = true; return }
        pcm.write(frame)
        capturedFrames++
    }

    /** Called once per encoded wire frame. Empty frames are skipped. */
    fun recordEncoded(frame: ByteArray) {
        // Once the PCM cap is hit, encoded frames are dropped as well until reset.
        if (truncated || frame.isEmpty()) return
        encoded.write(LoopbackFormat.encodedRecord(frame))
        encodedFrames++
    }

    // -- exports ----------------------------------------------------------------

    fun captureWav(): ByteArray = LoopbackFormat.toWav(pcm.toByteArray(), sampleRateHz, channelCount)

    /**
     * The header is built at export time, so the payload type is supplied here; the stream holds
     * only records.
     */
    fun encodedContainer(payloadType: Int): ByteArray =
        LoopbackFormat.encodedHeader(sampleRateHz, channelCount, frameMillis, payloadType) + encoded.toByteArray()

    fun capturedPcm(): ByteArray = pcm.toByteArray()

    /**
     * Clearing truncated lets both streams record again.
     */
    fun reset() {
        pcm.reset()
        encoded.reset()
        capturedFrames = 0
        encodedFrames = 0
        truncated = false
    }

    companion object {
        /** Upper bound on captured PCM, in seconds. */
        const val MAX_SECONDS = 30
    }
}
