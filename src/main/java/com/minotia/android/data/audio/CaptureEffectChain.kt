/*
 * Binds the echo canceler, noise suppressor and automatic gain control to one audio session and
 * reports how each fared. attach runs the three helpers in a fixed order. Each helper probes
 * availability, creates the effect, keeps it in a field and enables it. attach then packs their
 * states into a CaptureEffects. The fields are shared with release, which frees whatever was
 * created.
 */
package com.minotia.android.data.audio

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

/**
 * Attaches the platform capture pre-processing effects to a live `AudioRecord` session.
 * Everything here wraps in `runCatching`: these effects are optional availability-gated
 * enhancements, and a device that lacks one must record anyway.
 */
class CaptureEffectChain {

    /**
     * Each holds the effect created by its attach helper, or null; release reads and clears them.
     */
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var gain: AutomaticGainControl? = null

    /**
     * The returned value leaves notAttachedForCall and softwareGainActive at false; only the three
     * effect states and the source name are filled in.
     */
    fun attach(audioSessionId: Int, audioSourceName: String): CaptureEffects {
        val aecState = attachEcho(audioSessionId)
        val nsState = attachNoise(audioSessionId)
        val agcState = attachGain(audioSessionId)
        return CaptureEffects(
            echoCanceler = aecState,
            noiseSuppressor = nsState,
            gainControl = agcState,
            audioSourceName = audioSourceName
        )
    }

    private fun attachEcho(sessionId: Int): CaptureEffectState {
        // A missing effect reports available=false with no failure, so its summary reads as not
        // available rather than off.
        if (!AcousticEchoCanceler.isAvailable()) return CaptureEffectState(available = false, enabled = false)
        return runCatching {
            // runCatching is inline, so this return leaves attachEcho directly with a failure text
            // instead of passing through getOrElse.
            val effect = AcousticEchoCanceler.create(sessionId) ?: return CaptureEffectState(
                available = true,
                enabled = false,
                failure = "create returned null"
            )
            // Kept before enabling so that if setEnabled throws, release still frees the created
            // effect.
            echo = effect
            effect.setEnabled(true)
            // Reads enabled back from the effect rather than assuming setEnabled took hold.
            CaptureEffectState(available = true, enabled = effect.enabled)
        }.getOrElse { t ->
            CaptureEffectState(available = true, enabled = false, failure = t.message ?: t.javaClass.simpleName)
        }
    }

    private fun attachNoise(sessionId: Int): CaptureEffectState {
        if (!NoiseSuppressor.isAvailable()) return CaptureEffectState(available = false, enabled = false)
        return runCatching {
            val effect = NoiseSuppressor.create(sessionId) ?: return CaptureEffectState(
                available = true,
                enabled = false,
                failure = "create returned null"
            )
            noise = effect
            effect.setEnabled(true)
            CaptureEffectState(available = true, enabled = effect.enabled)
        }.getOrElse { t ->
            CaptureEffectState(available = true, enabled = false, failure = t.message ?: t.javaClass.simpleName)
        }
    }

    private fun attachGain(sessionId: Int): CaptureEffectState {
        if (!AutomaticGainControl.isAvailable()) return CaptureEffectState(available = false, enabled = false)
        return runCatching {
            val effect = AutomaticGainControl.create(sessionId) ?: return CaptureEffectState(
                available = true,
                enabled = false,
                failure = "create returned null"
            )
            gain = effect
            effect.setEnabled(true)
            CaptureEffectState(available = true, enabled = effect.enabled)
        }.getOrElse { t ->
            CaptureEffectState(available = true, enabled = false, failure = t.message ?: t.javaClass.simpleName)
        }
    }

    /** Release the attached effects. Safe to call on a chain that attached nothing. */
    fun release() {
        // Separate runCatching blocks so one failing release does not skip the rest.
        runCatching { echo?.release() }
        runCatching { noise?.release() }
        runCatching { gain?.release() }
        // Clearing the fields makes a second release do nothing.
        echo = null
        noise = null
        gain = null
    }
}
