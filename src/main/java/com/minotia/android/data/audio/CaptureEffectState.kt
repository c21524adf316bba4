package com.minotia.android.data.audio

/**
 * The state of one capture pre-processing effect on an attached `AudioRecord` session.
 *
 * @property available True when the device offers the effect (the static isAvailable() probe).
 * @property enabled True when the effect was created, bound to the session, and enabled.
 * @property failure Why attach/enable failed, when it did.
 */
data class CaptureEffectState(
    val available: Boolean = false,
    val enabled: Boolean = false,
    val failure: String? = null
) {
    /** Short status text for this effect. */
    val summary: String
        get() = when {
            // Enabled wins over any failure text, and the text shows only for an available effect
            // that ended up off.
            enabled -> "on"
            !available -> "not available on this device"
            else -> "off" + (failure?.let { " ($it)" } ?: "")
        }
}
