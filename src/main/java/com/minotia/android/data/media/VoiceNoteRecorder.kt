package com.minotia.android.data.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.io.File

/**
 * Records a voice note to a temporary file with the platform recorder: Ogg/Opus on API 29+,
 * AMR-NB otherwise.
 */
class VoiceNoteRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMillis: Long = 0L

    /**
     * Non-null only between a successful start and the next stop, so this is the single source of
     * the recording state.
     */
    val isRecording: Boolean get() = recorder != null

    /**
     * Zero marks "not recording"; stop resets it.
     */
    fun elapsedMillis(): Long =
        if (startedAtMillis != 0L) System.currentTimeMillis() - startedAtMillis else 0L

    /** Audio type of the produced clip, for the upload's `Content-Type`. */
    val contentType: String get() = if (usesOpus) "audio/ogg" else "audio/amr"

    /**
     * Starts recording, or reports a recoverable [StartResult.Failed] when the recorder cannot
     * be set up or started.
     */
    fun start(): StartResult {
        // A second start keeps the current recording and file rather than opening another.
        if (isRecording) return StartResult.Started
        // The file is created before the recorder so the failure path below can delete it.
        val file = CaptureFiles.create(context, "voice", extension)
        var created: MediaRecorder? = null
        val opened = runCatching {
            // The Context constructor exists from API 31 (S); older releases only have the
            // deprecated no-argument one.
            val mediaRecorder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
                else @Suppress("DEPRECATION") MediaRecorder()
            created = mediaRecorder
            // MediaRecorder requires this order: source, output format, encoder and its settings,
            // output file, prepare, then start. Calls out of order throw, which runCatching turns
            // into Failed.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            if (usesOpus) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                // Sample rate and bitrate are set only for Opus; the AMR-NB path sets neither.
                mediaRecorder.setAudioSamplingRate(OPUS_SAMPLE_RATE_HZ)
                mediaRecorder.setAudioEncodingBitRate(OPUS_BITRATE)
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            }
            mediaRecorder.setAudioChannels(1)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            mediaRecorder
        }.getOrNull()
        if (opened == null) {
            runCatching { created?.release() }
            CaptureFiles.discard(file)
            return StartResult.Failed(uiText(R.string.messages_voice_error_start))
        }
        recorder = opened
        outputFile = file
        startedAtMillis = System.currentTimeMillis()
        return StartResult.Started
    }

    /**
     * Stops and finalizes the recording, returning the clip file — or `null` when no recording was
     * in progress or it stopped before any audio was written (e.g. a tap released immediately).
     */
    fun stop(): File? {
        val mediaRecorder = recorder ?: return null
        val file = outputFile
        // State is cleared before stop is called, so a throwing stop still leaves the recorder
        // idle. A second stop then returns null.
        recorder = null
        outputFile = null
        startedAtMillis = 0L
        val finalized = runCatching { mediaRecorder.stop() }.isSuccess
        // Release runs even when stop failed, so the recorder is never left holding the
        // microphone.
        runCatching { mediaRecorder.release() }
        // A stop with no audio written throws (too short to hold a frame) and leaves a
        // zero-length or entirely absent file; treat that, and any failed finalize, as no clip.
        return if (finalized && file != null && file.exists() && file.length() != 0L) {
            file
        } else {
            CaptureFiles.discard(file)
            null
        }
    }

    /** Stops recording and deletes any partial clip, without producing a result. */
    fun cancel() {
        // stop already deletes a failed clip; this also deletes a good one.
        CaptureFiles.discard(stop())
    }

    /**
     * Outcome of trying to start a recording. [Failed] carries a [UiText] rather than a finished
     * string, so the consumer resolves it.
     */
    sealed interface StartResult {
        data object Started : StartResult
        data class Failed(val reason: UiText) : StartResult
    }

    /**
     * Q is API 29; contentType and extension both follow this flag, so the file and its declared
     * type agree.
     */
    private val usesOpus: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Ogg carries OPUS (API 29+); AMR-NB otherwise. */
    private val extension: String get() = if (usesOpus) "ogg" else "amr"

    private companion object {
        const val OPUS_SAMPLE_RATE_HZ = 16000
        const val OPUS_BITRATE = 24000
    }
}
