package com.minotia.android.data.audio

/**
 * What libopus *actually accepted*, as opposed to what was requested, read
 * back from the live encoder after creation.
 *
 * The raw call fills a fixed-order [IntArray]; this type is what the rest of
 * the app consumes.
 */
data class NativeOpusSettings(
    /** `OPUS_APPLICATION_*`, read back from the live encoder. */
    val application: Int = 0,
    /** `OPUS_SIGNAL_*`. */
    val signal: Int = 0,
    /** Bitrate in bits per second. */
    val bitRate: Int = 0,
    /** In-band forward error correction flag. */
    val inbandFec: Int = 0,
    /** Coded bandwidth as reported by libopus. */
    val bandwidth: Int = 0,
    /** libopus version string. */
    val version: String = "",
) {
    /**
     * A decision on the read-back value, not on what was requested.
     */
    val isVoipApplication: Boolean get() = application == OPUS_APPLICATION_VOIP
    val isVoiceSignal: Boolean get() = signal == OPUS_SIGNAL_VOICE

    /** One line for a log. */
    val summary: String
        get() = buildString {
            append(if (isVoipApplication) "application=VOIP" else "application=$application")
            append(if (isVoiceSignal) " signal=VOICE" else " signal=$signal")
            append(" bitrate=").append(bitRate)
            append(" fec=").append(inbandFec)
            if (version.isNotEmpty()) append(" [").append(version).append(']')
            // Also shown for defaulted zeros, so a failed read-back is visible in the log.
            if (!isVoipApplication || !isVoiceSignal) {
                append("  <-- NOT CONFIGURED FOR SPEECH")
            }
        }

    companion object {
        /**
         * Slot order matches from(): application, signal, bitrate, FEC, bandwidth.
         */
        const val SLOT_COUNT: Int = 5

        // opus_defines.h
        const val OPUS_APPLICATION_VOIP: Int = 2048
        const val OPUS_SIGNAL_VOICE: Int = 3001

        fun from(values: IntArray, version: String): NativeOpusSettings =
            if (values.size < SLOT_COUNT) {
                // Every numeric field stays 0, so both speech checks fail and the encoder is
                // rejected.
                NativeOpusSettings(version = version) // a defaulted zero is "not configured"
            } else {
                NativeOpusSettings(
                    application = values[0],
                    signal = values[1],
                    bitRate = values[2],
                    inbandFec = values[3],
                    bandwidth = values[4],
                    version = version,
                )
            }
    }
}
