package com.minotia.android.data.audio

/**
 * [AudioEncoder] backed by libopus through [NativeOpusNative].
 *
 * `wireFormat` stays [AudioWireFormat.OPUS]: this is a different encoder, not
 * a different codec.
 */
class NativeOpusEncoder private constructor(
    handle: Long,
    private val frameBytes: Int,
) : AudioEncoder {

    private var handle: Long = handle

    // Allocated once so the encode path does not allocate.
    private val packet = ByteArray(NativeOpusNative.nativeMaxPacketBytes())

    private val gate = ReleaseGate()

    /**
     * Holds the most recent failure. A later successful encode never clears it.
     */
    override var failureReason: String? = null
        private set

    override val vendorParameters: String
        get() = settings.summary

    override val wireFormat: AudioWireFormat = AudioWireFormat.OPUS

    /** What libopus actually accepted at construction, read back rather than asserted. */
    var settings: NativeOpusSettings = NativeOpusSettings()
        private set

    /**
     * Must stay below the settings declaration. Initializers run in order, so placed above it the
     * default NativeOpusSettings() would overwrite the read-back.
     */
    init {
        refreshSettings()
    }

    override fun encode(pcmFrame: ByteArray): List<ByteArray> {
        var result: List<ByteArray> = emptyList()
        if (gate.tryBeginUse()) {
            try {
                val h = handle
                result = when {
                    h == 0L -> emptyList()
                    // Only whole frames are accepted. At the defaults that is exactly 1920 bytes.
                    pcmFrame.size != frameBytes -> {
                        failureReason = "frame was ${pcmFrame.size} bytes, expected $frameBytes"
                        emptyList()
                    }
                    else -> {
                        val length = runCatching {
                            NativeOpusNative.nativeEncode(h, pcmFrame, pcmFrame.size, packet)
                        }.getOrDefault(-1)
                        when {
                            // Copied because packet is overwritten by the next encode.
                            length > 0 -> listOf(packet.copyOf(length))
                            length == 0 -> emptyList()  // nothing to send for this frame
                            else -> {
                                // Negative libopus codes drop the frame and are kept for the
                                // caller to read.
                                failureReason = "libopus returned $length"
                                emptyList()
                            }
                        }
                    }
                }
            } finally {
                gate.endUse()
            }
        }
        return result
    }

    /** Expected packet loss in percent, used by libopus for FEC. */
    fun setExpectedLossPercent(percent: Int) {
        if (gate.tryBeginUse()) {
            try {
                val h = handle
                if (h != 0L) runCatching { NativeOpusNative.nativeSetExpectedLoss(h, percent) }
            } finally {
                gate.endUse()
            }
        }
    }

    private fun refreshSettings() {
        val h = handle
        if (h == 0L) return
        val slots = IntArray(NativeOpusSettings.SLOT_COUNT)
        // If the read-back throws, slots stay all zero. from() then yields application 0, which is
        // not VOIP, so createOrNull rejects the encoder.
        runCatching { NativeOpusNative.nativeReadBack(h, slots) }
        // An empty version only drops the bracketed part of summary.
        val version = runCatching { NativeOpusNative.nativeVersion() }.getOrDefault("")
        settings = NativeOpusSettings.from(slots, version)
    }

    override fun release() {
        if (!gate.close()) return
        val h = handle
        handle = 0L
        // The handle is cleared before destroy, so encode and setExpectedLossPercent see 0
        // afterwards.
        if (h != 0L) runCatching { NativeOpusNative.nativeDestroy(h) }
    }

    companion object {
        const val DEFAULT_BIT_RATE: Int = 48_000

        /**
         * Defaults to mono, 48 kHz sample rate, 20 ms frames, with in-band FEC.
         *
         * Returns `(null, reason)` rather than throwing when libopus is absent
         * or does not accept the configuration.
         */
        fun createOrNull(
            sampleRateHz: Int = CAPTURE_SAMPLE_RATE_HZ,
            channelCount: Int = 1,
            frameDurationMillis: Int = FRAME_DURATION_MILLIS,
            bitRate: Int = DEFAULT_BIT_RATE,
            enableFec: Boolean = true,
        ): Pair<NativeOpusEncoder?, String?> {
            if (!NativeOpusNative.available) {
                return null to "libmcptt_opus.so is not in this build " +
                    "(run android-app/tools/fetch-libopus.sh and rebuild)"
            }
            // 48000 / 1000 * 20 = 960 samples per frame.
            val frameSamples = sampleRateHz / 1000 * frameDurationMillis
            val h = runCatching {
                NativeOpusNative.nativeCreate(
                    sampleRateHz, channelCount, frameSamples, bitRate, enableFec,
                )
            }.getOrDefault(0L)
            if (h == 0L) return null to "libopus refused the configuration"
            val encoder = NativeOpusEncoder(h, frameBytes = frameSamples * channelCount * 2)
            // Only an encoder read back as VoIP application with voice signal is accepted.
            if (!encoder.settings.isVoipApplication || !encoder.settings.isVoiceSignal) {
                // The native encoder is freed here because the rejected instance is never returned
                // to anyone who could release it.
                encoder.release()
                return null to "libopus did not accept the speech configuration: " +
                    encoder.settings.summary
            }
            return encoder to null
        }
    }
}
