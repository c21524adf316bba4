package com.minotia.android.data.audio

import android.media.MediaCodec
import android.media.MediaFormat
import com.minotia.android.service.SessionTrace
import java.nio.ByteBuffer

/**
 * The production [AudioDecoder]: decodes a received Opus frame back to PCM on the
 * platform decoder.
 *
 * The decoder is configured with the Opus identification header and the codec-delay and
 * seek-pre-roll codec-specific-data buffers.
 */
class OpusAudioDecoder private constructor(
    private val codec: MediaCodec,
) : AudioDecoder {

    /**
     * Decode and flush touch the codec only while the gate admits use, and release stops the codec
     * only when close() returns true. A second release, or a decode or flush after release,
     * therefore never reaches a released codec.
     */
    private val gate = ReleaseGate()
    private val bufferInfo = MediaCodec.BufferInfo()
    private var presentationTimeUs = 0L

    override fun decode(frame: ByteArray): ByteArray {
        var pcm = EMPTY_PCM
        // When the gate refuses, the shared empty array is returned, and callers get silence just
        // as for a dropped frame.
        if (gate.tryBeginUse()) {
            try {
                pcm = decodeInsideGate(frame)
            } finally {
                gate.endUse()
            }
        }
        return pcm
    }

    private fun decodeInsideGate(opusFrame: ByteArray): ByteArray {
        val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
        if (inputIndex < 0) {
            // No input buffer free: the frame is dropped and decodes as silence.
            return ByteArray(0)
        }

        codec.getInputBuffer(inputIndex)?.let { buffer ->
            buffer.clear()
            buffer.put(opusFrame)
        }
        codec.queueInputBuffer(inputIndex, 0, opusFrame.size, presentationTimeUs, 0)
        // The timestamp advances a fixed 20 ms per queued frame, whatever the frame's real length.
        // A dropped frame does not advance it.
        presentationTimeUs += FRAME_DURATION_US

        return drainOutput()
    }

    /** Pulls every PCM chunk the codec has ready; one frame can yield more than one. */
    private fun drainOutput(): ByteArray {
        var pcm = ByteArray(0)
        while (true) {
            // Each dequeue can wait up to 10 ms. The loop ends at the first negative index other
            // than a format change, including "try again later".
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A decoder may not honour the requested format; the trace records what it
                // actually produces.
                runCatching {
                    val output = codec.outputFormat
                    SessionTrace.record(
                        SessionTrace.Area.AUDIO,
                        "decoder output format: " +
                            "rate=${output.getInteger(MediaFormat.KEY_SAMPLE_RATE)}Hz " +
                            "channels=${output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)} " +
                            "(asked for $OPUS_DECODE_SAMPLE_RATE_HZ" +
                            "Hz, $OPUS_DECODE_CHANNEL_COUNT channel)",
                    )
                }
                continue
            }
            if (outputIndex < 0) return pcm

            codec.getOutputBuffer(outputIndex)?.let { buffer ->
                if (bufferInfo.size > 0) {
                    val chunk = ByteArray(bufferInfo.size)
                    buffer.position(bufferInfo.offset)
                    buffer.get(chunk)
                    // Chunks are appended in output order. For example, two 1920-byte chunks give
                    // one 3840-byte result.
                    pcm = if (pcm.isEmpty()) chunk else pcm + chunk
                }
            }
            // Every dequeued output index is released, even an empty one, so the codec keeps
            // buffers to fill.
            codec.releaseOutputBuffer(outputIndex, false)
        }
    }

    override fun flush() {
        if (gate.tryBeginUse()) {
            try {
                // Codec errors here are ignored.
                runCatching { codec.flush() }
                // If start() fails after flush(), the failure is swallowed and the next decode
                // surfaces it through the codec.
                runCatching { codec.start() }
                // The timeline restarts with the next frame.
                presentationTimeUs = 0L
            } finally {
                gate.endUse()
            }
        }
    }

    override fun release() {
        // Only the first call that closes the gate proceeds. Stop and release failures are
        // swallowed so release never throws.
        if (!gate.close()) return
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    companion object {
        private const val DEQUEUE_TIMEOUT_US = 10_000L
        private val EMPTY_PCM = ByteArray(0)

        /**
         * Builds a decoder, or `null` with the reason when the platform has no usable Opus
         * decoder. The reason is returned, not thrown.
         */
        fun createOrNull(
            channelCount: Int = OPUS_DECODE_CHANNEL_COUNT,
            sampleRateHz: Int = OPUS_DECODE_SAMPLE_RATE_HZ,
        ): Pair<OpusAudioDecoder?, String?> {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                sampleRateHz,
                channelCount,
            ).apply {
                // csd-0 is the 19-byte OpusHead. csd-1 and csd-2 are 8-byte little-endian
                // nanosecond durations.
                setByteBuffer(
                    "csd-0",
                    ByteBuffer.wrap(opusIdentificationHeader(channelCount)),
                )
                setByteBuffer(
                    "csd-1",
                    ByteBuffer.wrap(opusDurationCodecData(opusCodecDelayNanos())),
                )
                setByteBuffer(
                    "csd-2",
                    ByteBuffer.wrap(opusDurationCodecData(OPUS_SEEK_PRE_ROLL_NANOS)),
                )
            }

            // Any exception from create, configure or start becomes a null decoder plus its
            // message.
            return runCatching {
                val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()
                } catch (error: Throwable) {
                    runCatching { codec.release() }
                    throw error
                }
                OpusAudioDecoder(codec)
            }.mapCatching { it to null }
                .getOrElse { error -> null to (error.message ?: error::class.java.simpleName) }
        }

        /**
         * The codec's nominal frame length. `presentationTimeUs` only needs to be a
         * monotonically increasing label.
         */
        private const val FRAME_DURATION_US = 20_000L
    }
}
