package com.minotia.android.data.audio

/**
 * What was actually attached to the capture session, for display and the transmit debug line.
 *
 * @property notAttachedForCall True when no effects were attached for this source.
 * @property softwareGainActive True when gain is being applied in software.
 */
data class CaptureEffects(
    val echoCanceler: CaptureEffectState = CaptureEffectState(),
    val noiseSuppressor: CaptureEffectState = CaptureEffectState(),
    val gainControl: CaptureEffectState = CaptureEffectState(),
    val audioSourceName: String = "",
    val notAttachedForCall: Boolean = false,
    val softwareGainActive: Boolean = false
) {
    /** True when at least one enhancement is enabled, platform or software. */
    val anyEnabled: Boolean
        get() = echoCanceler.enabled || noiseSuppressor.enabled || gainControl.enabled || softwareGainActive

    /** The one-line summary for the transmit debug log. */
    val line: String
        get() = if (notAttachedForCall) {
            "fx=none(call) src=$audioSourceName"
        } else {
            // Reached only when effects were attached for this source; notAttachedForCall hides
            // every per-effect flag.
            val aec = if (echoCanceler.enabled) "on" else "off"
            val ns = if (noiseSuppressor.enabled) "on" else "off"
            // Software gain counts as agc on, so the log agrees with anyEnabled and gainSummary.
            val agc = if (gainControl.enabled || softwareGainActive) "on" else "off"
            "fx=aec:$aec ns:$ns agc:$agc src=$audioSourceName"
        }

    /** The gain control's state, telling platform gain from software gain. */
    val gainSummary: String
        get() = when {
            // Platform gain is checked first, so if both were active the summary reads platform.
            gainControl.enabled -> "on (platform)"
            softwareGainActive -> "on (in software; this device offers none)"
            else -> gainControl.summary
        }
}
