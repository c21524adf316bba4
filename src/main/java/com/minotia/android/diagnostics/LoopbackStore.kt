package com.minotia.android.diagnostics

import android.content.Context
import com.minotia.android.data.audio.AudioDecoder
import com.minotia.android.data.audio.LoopbackFormat
import com.minotia.android.data.audio.LoopbackRecorder
import com.minotia.android.data.audio.OpusAudioDecoder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a finished loopback capture out through [ReportWriter]: what the microphone heard, the
 * encoded container, and what the app's decoder reconstructs from that container.
 */
object LoopbackStore {

    /** The paths [ReportWriter] returned for each file. */
    data class Saved(
            /** What the microphone heard. */
            val capturePath: String,
            /** What the app's decoder reconstructed; null when decoding failed. */
            val decodedPath: String?,
            /** The encoded `.mcpttopus` container. */
            val encodedPath: String,
            val capturedMillis: Int,
            val truncated: Boolean,
            /** Why [decodedPath] is null, when it is. */
            val decodeFailure: String? = null,
    ) {
        /**
         * Example: 1500 ms captured, capped, decode failed reads "1500ms (capped) ->
         * <capturePath>, <encodedPath>  decode failed: <reason>".
         */
        val summary: String
            get() = buildString {
                append("${capturedMillis}ms")
                if (truncated) append(" (capped)")
                append(" -> $capturePath, $encodedPath${decodedPath?.let { ", $it" } ?: ""}")
                // writeBytes never returns null, so decodedPath is null only when decodeRoundTrip
                // returned no bytes, and then it always supplies a reason.
                if (decodedPath == null) append("  decode failed: ${decodeFailure}")
            }
    }

    private const val INTERNAL_DIR = "loopback"

    /**
     * [decoderFactory] is only reached once there are encoded frames worth decoding.
     */
    suspend fun save(
            context: Context,
            recorder: LoopbackRecorder,
            payloadType: Int,
            decoderFactory: () -> Pair<AudioDecoder?, String?> = { OpusAudioDecoder.createOrNull() },
    ): Saved = withContext(Dispatchers.IO) {
        // One stamp for all three, so they sort together and are unmistakably one attempt.
        val stamp = ReportWriter.fileTimestamp()

        // writeBytes catches its own failures and falls back to NOWHERE, so a failed capture write
        // never stops the encoded and decoded files from being written.
        val capturePath = ReportWriter.writeBytes(
                context,
                fileName = "mic-$stamp.wav",
                bytes = recorder.captureWav(),
                mimeType = "audio/wav",
                internalDirName = INTERNAL_DIR,
        )

        // The same container bytes are both saved and decoded, so the decoded WAV reflects exactly
        // the file on disk.
        val container = recorder.encodedContainer(payloadType)
        val encodedPath = ReportWriter.writeBytes(
                context,
                fileName = "enc-$stamp.mcpttopus",
                bytes = container,
                mimeType = "application/octet-stream",
                internalDirName = INTERNAL_DIR,
        )

        // Decoding runs only after the container is written, so a decode failure still leaves the
        // encoded file to inspect.
        val (decodedBytes, failure) = decodeRoundTrip(container, decoderFactory)
        val decodedPath = decodedBytes?.let {
            ReportWriter.writeBytes(
                    context,
                    fileName = "dec-$stamp.wav",
                    bytes = it,
                    mimeType = "audio/wav",
                    internalDirName = INTERNAL_DIR,
            )
        }

        Saved(
                capturePath = capturePath,
                decodedPath = decodedPath,
                encodedPath = encodedPath,
                capturedMillis = recorder.capturedMillis,
                truncated = recorder.truncated,
                decodeFailure = failure,
        )
    }

    /** PCM reconstructed from the container, as a WAV, or why that could not be done. */
    internal fun decodeRoundTrip(
            container: ByteArray,
            decoderFactory: () -> Pair<AudioDecoder?, String?>,
    ): Pair<ByteArray?, String?> {
        // Parsing and the empty-frame check come before decoderFactory, so no decoder is created
        // for nothing to decode.
        val parsed = LoopbackFormat.parseEncoded(container)
                ?: return null to "the encoded file could not be read back"
        if (parsed.frames.isEmpty()) return null to "no encoded frames were captured"

        val (decoder, failure) = decoderFactory()
        // A reason given by the factory wins over the generic one.
        if (decoder == null) return null to (failure ?: "no decoder available")

        return try {
            val pcm = ByteArrayOutputStream()
            for (frame in parsed.frames) {
                // A frame that fails to decode is skipped rather than aborting the whole file.
                pcm.write(runCatching { decoder.decode(frame) }.getOrDefault(ByteArray(0)))
            }
            // This is empty when every frame failed or decoded to nothing.
            val bytes = pcm.toByteArray()
            if (bytes.isEmpty()) {
                null to "the decoder produced nothing from ${parsed.frames.size} frames"
            } else {
                // The WAV header takes its rate and channel count from the container.
                LoopbackFormat.toWav(bytes, parsed.sampleRateHz, parsed.channelCount) to null
            }
        } finally {
            // Release errors are swallowed so they cannot replace the result or hide an exception
            // from the loop.
            runCatching { decoder.release() }
        }
    }
}
