package com.minotia.android.data.audio

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.minotia.android.R
import com.minotia.android.service.SessionTrace
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText

/**
 * The fallback [AudioEncoder]: the platform `MediaCodec` Opus encoder, exposed through the
 * common [AudioEncoder] contract.
 *
 * This is the second rung of the encoder selection (after native Opus, before the PCM
 * `pass-through`).
 */
class OpusEncoder private constructor(
    private val codec: MediaCodec,
    private val frameDurationMillis: Int,
) : AudioEncoder {

    private val bufferInfo = MediaCodec.BufferInfo()
    private var presentationTimeUs = 0L
    private var released = false

    override val wireFormat: AudioWireFormat = AudioWireFormat.OPUS

    override var failureReason: String? = null
        private set

    /**
     * This is read once at construction. SDK levels below 31 report a fixed text.
     */
    override val vendorParameters: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching { codec.supportedVendorParameters }
            .map { names -> if (names.isEmpty()) "none offered by this encoder" else names.joinToString(", ") }
            .getOrElse { error -> "could not be read: ${error.message ?: error::class.simpleName}" }
    } else {
        "not queryable below API 31"
    }

    override fun encode(pcmFrame: ByteArray): List<ByteArray> {
        // A failure is permanent: once failureReason is set, every later encode returns an empty
        // list with no retry.
        if (released || failureReason != null) return emptyList()
        return try {
            queueInput(pcmFrame)
            drainOutput()
        } catch (error: IllegalStateException) {
            // MediaCodec.CodecException is an IllegalStateException, so codec errors land here.
            // Other exceptions reach the caller.
            fail(error)
        }
    }

    /** Copies one PCM frame into an input buffer and hands it to the codec. */
    private fun queueInput(pcmFrame: ByteArray) {
        val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
        if (inputIndex < 0) return // No buffer free this round: the frame is dropped.
        val inputBuffer = codec.getInputBuffer(inputIndex) ?: return
        inputBuffer.clear()
        inputBuffer.put(pcmFrame)
        codec.queueInputBuffer(inputIndex, 0, pcmFrame.size, presentationTimeUs, 0)
        // The timestamp advances by frameDurationMillis in microseconds, for example 20 ms gives
        // 20,000 µs. It advances only for frames actually queued.
        presentationTimeUs += frameDurationMillis * 1_000L
    }

    /** Pulls every encoded packet the codec has ready. */
    private fun drainOutput(): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        while (true) {
            // A zero timeout never waits. Packets not ready yet come out on a later encode call.
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                // Other negative indices, such as a format change, have no buffer to release, so
                // the loop polls again.
                outputIndex < 0 -> continue // Format changes carry no audio.
            }
            // Codec-config buffers and empty buffers are released but never returned, so callers
            // receive audio packets only.
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                bufferInfo.size > 0) {
                codec.getOutputBuffer(outputIndex)?.let { outputBuffer ->
                    outputBuffer.position(bufferInfo.offset)
                    // The limit stops the read at this packet's end even if the buffer holds more.
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    val packet = ByteArray(bufferInfo.size)
                    outputBuffer.get(packet)
                    packets.add(packet)
                }
            }
            codec.releaseOutputBuffer(outputIndex, false)
        }
        return packets
    }

    private fun fail(error: Exception): List<ByteArray> {
        failureReason = error.message ?: error::class.java.simpleName
        return emptyList()
    }

    override fun release() {
        if (released) return
        released = true
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    companion object {
        // Requested Opus bit rate, in bits per second.
        const val DEFAULT_BIT_RATE = 48_000
        private const val DEQUEUE_TIMEOUT_US = 10_000L

        /**
         * Builds a `MediaCodec` Opus encoder for the given streaming parameters;
         * [frameDurationMillis] provides the PTS clock. Returns the encoder and `null` on success,
         * or `null` and a [UiText] describing why this platform cannot produce one (no suitable
         * codec, or the configure/start failed). Callers treat `null` as "fall back to PCM
         * pass-through".
         */
        internal fun createOrNull(
            sampleRateHz: Int,
            channelCount: Int,
            bitRate: Int,
            frameDurationMillis: Int,
        ): Pair<OpusEncoder?, UiText?> {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                sampleRateHz,
                channelCount,
            ).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // The maximum input size is one PCM frame as computed by bytesPerFrame, matching
                // what encode is given per call.
                setInteger(
                    MediaFormat.KEY_MAX_INPUT_SIZE,
                    bytesPerFrame(sampleRateHz, frameDurationMillis, channelCount),
                )
            }

            val codecName = runCatching {
                // A null result or an exception both mean no suitable encoder, and the reason then
                // depends on the API level.
                MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
            }.getOrNull() ?: return null to noEncoderReason()

            var created: MediaCodec? = null
            val codec = runCatching {
                val codec = MediaCodec.createByCodecName(codecName)
                created = codec
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                codec
            }.getOrElse { error ->
                runCatching { created?.release() }
                return null to uiText(
                    R.string.opus_error_configure_failed,
                    codecName,
                    error.message ?: error::class.java.simpleName,
                )
            }

            // The encoder may accept another input format than the one requested.
            runCatching {
                val input = codec.inputFormat
                SessionTrace.record(
                    SessionTrace.Area.AUDIO,
                    "encoder input format: " +
                        "rate=${input.getInteger(MediaFormat.KEY_SAMPLE_RATE)}Hz " +
                        "channels=${input.getInteger(MediaFormat.KEY_CHANNEL_COUNT)} " +
                        "(asked for ${sampleRateHz}Hz, $channelCount channel)",
                )
            }
            return OpusEncoder(codec, frameDurationMillis) to null
        }

        /**
         * The wording splits at API 31. Both messages carry the running SDK level.
         */
        private fun noEncoderReason(): UiText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            uiText(R.string.opus_error_missing_before_api31, Build.VERSION.SDK_INT)
        } else {
            uiText(R.string.opus_error_missing_on_api31_plus, Build.VERSION.SDK_INT)
        }
    }
}
