package com.minotia.android.data.audio

/**
 * Global adaptive-bitrate run-control mode: whether the controller's decisions are only
 * observed or also acted on.
 */
enum class AdaptiveBitrateMode {
    /** The controller's decisions are reported but not acted on. */
    OBSERVE,
    /** The controller's decisions are acted on. */
    ACT;

    /**
     * parse(" observe ") gives OBSERVE. A null or empty input matches no name, so it gives
     * DEFAULT.
     */
    companion object {
        /** The on-device default. */
        val DEFAULT: AdaptiveBitrateMode = ACT

        /** Case-insensitive, whitespace-tolerant parse; anything unrecognised reads as [DEFAULT]. */
        fun parse(raw: String?): AdaptiveBitrateMode =
            raw?.trim()?.uppercase().let { value ->
                entries.firstOrNull { it.name == value } ?: DEFAULT
            }
    }
}
