package com.minotia.android.data.audio

/**
 * Reader for the first byte of an Opus packet — the TOC (table of contents) byte that
 * RFC 6716 section 3.1 defines to precede every Opus packet.
 *
 * Reading the TOC tells what a stream actually carries: its coding mode, bandwidth and
 * frame duration. [OpusModeCensus] applies this reading to what the encoder produced.
 */
object OpusToc {

    /** The coding mode a packet's configuration selects. */
    enum class Mode { SILK_ONLY, HYBRID, CELT_ONLY }

    /** RFC 6716 audio bandwidth. */
    enum class Bandwidth(val label: String) {
        NARROWBAND("narrowband"),
        MEDIUMBAND("mediumband"),
        WIDEBAND("wideband"),
        SUPERWIDEBAND("super-wideband"),
        FULLBAND("fullband"),
    }

    /**
     * What a packet's TOC says.
     *
     * @property frameMillisTimesTen frame duration in tenths of milliseconds, so the
     *   2.5 ms CELT frame reads as `25`.
     */
    data class Toc(
        val config: Int,
        val mode: Mode,
        val bandwidth: Bandwidth,
        val frameMillisTimesTen: Int,
        val stereo: Boolean,
        /** Frames carried by the packet: 1, 2, or 0 for frame-count code 3. */
        val framesPerPacket: Int,
    ) {
        val frameMillis: Double get() = frameMillisTimesTen / 10.0

        /** Whether the mode is a speech mode. SILK and hybrid both do; CELT-only does not. */
        val suitsSpeech: Boolean get() = mode != Mode.CELT_ONLY

        val description: String
            get() {
                val modeName = when (mode) {
                    Mode.SILK_ONLY -> "SILK-only"
                    Mode.HYBRID -> "hybrid (SILK+CELT)"
                    Mode.CELT_ONLY -> "CELT-only"
                }
                // Whole milliseconds print without a decimal: 200 reads "20ms", while 25 reads
                // "2.5ms".
                val duration = if (frameMillisTimesTen % 10 == 0) {
                    "${frameMillisTimesTen / 10}ms"
                } else {
                    "${frameMillis}ms"
                }
                val channels = if (stereo) "stereo" else "mono"
                return "$modeName ${bandwidth.label} $duration $channels (config $config)"
            }
    }

    /**
     * The TOC of [packet], or null when the packet is empty.
     */
    fun parse(packet: ByteArray): Toc? {
        if (packet.isEmpty()) return null
        // Mask to 0..255. A byte such as 0xF8 is negative as a Byte, and without the mask ushr
        // would give a config far above 31.
        val toc = packet[0].toInt() and 0xFF
        // The top five bits select the configuration, 0..31. Bit 2 is the stereo flag and bits 0-1
        // the frame-count code.
        val config = toc ushr 3
        val stereo = ((toc ushr 2) and 0x01) == 1
        val frameCount = when (toc and 0x03) {
            0 -> 1
            1, 2 -> 2
            else -> 0 // code 3 carries an arbitrary count in the next byte
        }
        // RFC 6716 config ranges: 0-11 SILK-only, 12-15 hybrid, 16-31 CELT-only.
        val mode = when {
            config < 12 -> Mode.SILK_ONLY
            config < 16 -> Mode.HYBRID
            else -> Mode.CELT_ONLY
        }
        // Bandwidth steps through the SILK and hybrid ranges, then starts over for CELT in groups
        // of four (16-19 NB, 20-23 WB, 24-27 SWB, 28-31 FB). CELT has no mediumband.
        val bandwidth = when {
            config < 4 -> Bandwidth.NARROWBAND
            config < 8 -> Bandwidth.MEDIUMBAND
            config < 12 -> Bandwidth.WIDEBAND
            config < 14 -> Bandwidth.SUPERWIDEBAND
            config < 16 -> Bandwidth.FULLBAND
            config < 20 -> Bandwidth.NARROWBAND
            config < 24 -> Bandwidth.WIDEBAND
            config < 28 -> Bandwidth.SUPERWIDEBAND
            else -> Bandwidth.FULLBAND
        }
        // Config 13 is hybrid super-wideband, index 13 % 2 = 1, giving 200 (20 ms). Config 18
        // gives index 2, so 100 (10 ms).
        val frameTenths = when {
            config < 12 -> intArrayOf(100, 200, 400, 600)[config % 4] // 10 / 20 / 40 / 60 ms
            config < 16 -> intArrayOf(100, 200)[config % 2] // 10 / 20 ms
            else -> intArrayOf(25, 50, 100, 200)[config % 4] // 2.5 / 5 / 10 / 20 ms
        }
        return Toc(config, mode, bandwidth, frameTenths, stereo, frameCount)
    }
}
