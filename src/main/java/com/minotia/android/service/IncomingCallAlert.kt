package com.minotia.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.minotia.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The incoming-PTT call alert — the tone, the vibration, the notification.
 *
 * Each step runs and fails on its own, and its outcome is traced, so a missing
 * sound can be explained from the log. When every output is silenced the tone
 * is not played, and that is recorded as well.
 */
class IncomingCallAlert(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Every sample this class will ever play, synthesised once.
     *
     * 22050 Hz mono signed 16-bit.
     */
    private val pcm: ShortArray by lazy { AlertTone.pcm() }

    /**
     * Sound, vibration and the notification for an incoming PTT call.
     *
     * Every step catches on its own, and every outcome is traced.
     */
    suspend fun fire(speakerId: String, groupTitle: String) = withContext(Dispatchers.IO) {
        // A null state means the sound settings could not be read; the tone still falls back to a
        // stream rather than being skipped.
        val audio = readAudioState()
        val stream = audio?.let { alertStream(it) } ?: AlertStream.RINGTONE

        // Each step is wrapped on its own so a failed tone never stops the vibration or the
        // notification.
        val tone = runCatching {
            if (stream.isAudible()) playTone(stream)
        }.onFailure { Log.w(TAG, "could not play the alert tone", it) }
        SessionTrace.record(
            SessionTrace.Area.ALERT,
            "tone stream=$stream ringerSilenced=${audio?.ringerSilenced} " +
                "ringVolume=${audio?.ringVolume} mediaVolume=${audio?.mediaVolume} " +
                "alarmVolume=${audio?.alarmVolume} -> " +
                when {
                    // Checked before the result: a skipped tone still succeeds, and would
                    // otherwise be traced as "played".
                    !stream.isAudible() -> "NOT PLAYED: every output this device has is silenced"
                    else -> tone.fold(onSuccess = { "played" }, onFailure = { "FAILED: $it" })
                },
        )

        // Returns quietly on a device without a vibrator, so "requested" is traced there too.
        val vibration = runCatching { vibrate() }
            .onFailure { Log.w(TAG, "could not vibrate", it) }
        SessionTrace.record(
            SessionTrace.Area.ALERT,
            "vibration ${vibration.fold(onSuccess = { "requested" }, onFailure = { "FAILED: $it" })}",
        )

        val notification = runCatching { notify(speakerId, groupTitle) }
            .onFailure { Log.w(TAG, "could not post the incoming-call notification", it) }
        SessionTrace.record(
            SessionTrace.Area.ALERT,
            "notification ${notification.fold(onSuccess = { "posted" }, onFailure = { "FAILED: $it" })}",
        )
    }

    /**
     * Sound, vibration and the notification for an emergency.
     *
     * Falls back to the alarm stream when the usual stream is silenced or unknown.
     */
    suspend fun fireEmergency(declaredBy: String, groupTitle: String) {
        // On IO because playTone blocks its thread until the tone has finished.
        withContext(Dispatchers.IO) {
            val audio = readAudioState()
            // Unlike fire, an emergency is never left silent by choice: the alarm stream is used
            // when the usual stream is silenced or the state is unreadable.
            val stream = audio?.let { alertStream(it) }?.takeIf { it.isAudible() } ?: AlertStream.ALARM

            // No audibility check here, so the tone is attempted even when the alarm volume is
            // zero.
            val tone = runCatching { playTone(stream) }
                .onFailure { Log.w(TAG, "could not play the emergency tone", it) }
            SessionTrace.record(
                SessionTrace.Area.ALERT,
                "EMERGENCY tone stream=$stream ringerSilenced=${audio?.ringerSilenced} " +
                    "-> ${tone.fold(onSuccess = { "played" }, onFailure = { "FAILED: $it" })}",
            )

            runCatching { vibrate() }
                .onFailure { Log.w(TAG, "could not vibrate for the emergency", it) }

            runCatching { notifyEmergency(declaredBy, groupTitle) }
                .onFailure { Log.w(TAG, "could not post the emergency notification", it) }
        }
    }

    private fun notifyEmergency(declaredBy: String, groupTitle: String) {
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        // No sound or vibration on the notification itself: fireEmergency plays the
        // tone and vibrates on its own.
        val notification = Notification.Builder(appContext, "ptt_incoming")
            .setContentTitle(appContext.getString(R.string.chrome_emergency_notify, declaredBy))
            .setContentText(groupTitle)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setSound(null)
            .setVibrate(null)
            .build()
        // A separate ID from the incoming-call notification, so neither replaces the other.
        manager.notify(EMERGENCY_NOTIFICATION_ID, notification)
    }

    /**
     * What the device says about its own sound, or null when it cannot be read.
     */
    private fun readAudioState(): AlertAudioState? {
        val audio = appContext.getSystemService(AudioManager::class.java) ?: return null
        // Any failure reading a volume yields null instead of throwing into the alert.
        return runCatching {
            AlertAudioState(
                ringerSilenced = audio.ringerMode != AudioManager.RINGER_MODE_NORMAL,
                ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING),
                mediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                alarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM),
            )
        }.getOrNull()
    }

    /**
     * Plays the tone once on [stream], so that stream's volume applies.
     *
     * The stream is chosen by the caller.
     */
    private fun playTone(stream: AlertStream) {
        // The usage decides which volume control the tone follows.
        val usage = when (stream) {
            AlertStream.ALARM -> AudioAttributes.USAGE_ALARM
            AlertStream.MEDIA -> AudioAttributes.USAGE_MEDIA
            else -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        }
        // Read once so the lazy tone is synthesised before it is sized and written.
        val pcm = pcm
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(AlertTone.SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            // One buffer, one write: the whole tone, played exactly once.
            .setBufferSizeInBytes(pcm.size * BYTES_PER_SAMPLE)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // A static track must hold its data before play is called.
        track.write(pcm, 0, pcm.size)
        track.play()
        // Wait out the tone before the track is stopped and released.
        Thread.sleep(320L)
        // Cleanup failures are swallowed so a tone that already played is not traced as failed.
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        // VibratorManager exists from Android 12 (S); older versions use Vibrator directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return
        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(AlertTone.VIBRATION_PATTERN, NO_REPEAT))
    }

    private fun notify(speakerId: String, groupTitle: String) {
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        val notification = Notification.Builder(appContext, "ptt_incoming")
            .setContentTitle(appContext.getString(R.string.ptt_incoming_title, speakerId))
            .setContentText(groupTitle)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .setTimeoutAfter(NOTIFICATION_TIMEOUT_MS)
            .setSound(null)
            .setVibrate(null)
            .build()
        // A fixed ID: a newer incoming call replaces the earlier notification instead of stacking.
        manager.notify(INCOMING_NOTIFICATION_ID, notification)
    }

    private companion object {
        const val TAG = "MinotiaAlert"

        const val INCOMING_NOTIFICATION_ID = 4202
        const val EMERGENCY_NOTIFICATION_ID = 4203

        /** How long the incoming-call notification stays up. */
        const val NOTIFICATION_TIMEOUT_MS = 8_000L

        /** A 16-bit sample is two bytes. */
        const val BYTES_PER_SAMPLE = 2

        /** Margin held after the tone's end before the track is released. */
        const val RELEASE_MARGIN_MS = 60L

        /** One shot - never repeated. */
        const val NO_REPEAT = -1
    }
}
