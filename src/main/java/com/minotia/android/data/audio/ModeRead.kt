package com.minotia.android.data.audio

/** A stored mode plus how certain that answer is. */
data class ModeRead(
    val mode: AdaptiveBitrateMode,
    val source: ModeSource,
) {
    /** The on-screen wording. */
    val line: String
        get() = when (source) {
            ModeSource.STORED -> "$mode (stored)"
            ModeSource.NEVER_SET -> "$mode — the SHIPPED DEFAULT, never set on this install"
            ModeSource.UNREADABLE -> "$mode — NOT STORED, the file could not be READ"
            ModeSource.UNRECOGNISED -> "$mode — NOT STORED, the file did not name a mode"
        }

    /**
     * Every source except STORED means the mode shown is a default, not something read from the
     * file.
     */
    val isFallback: Boolean get() = source != ModeSource.STORED
}
