package com.minotia.android.data.audio

/**
 * One rung of the adaptive-bitrate ladder, best first. Each rung pairs a bitrate (bits per
 * second) with the bandwidth tier taken at that rung and the expected packet-loss percentage.
 */
enum class BitrateRung(
    /** Bitrate in bits per second (e.g. 48000). */
    val bitsPerSecond: Int,
    /** Bandwidth tier this rung maps to. */
    val bandwidth: String,
    /** Expected packet-loss percentage at this rung. */
    val expectedLossPercent: Int
) {
    FULLBAND_48(48_000, "fullband", 10),
    WIDEBAND_24(24_000, "wideband", 20),
    WIDEBAND_16(16_000, "wideband", 30),
    NARROWBAND_12(12_000, "narrowband", 40);

    /**
     * Floor and ceiling are tied to the last and first constants, so adding a rung beyond either
     * end means updating these checks.
     */
    val isFloor: Boolean get() = this == NARROWBAND_12
    val isCeiling: Boolean get() = this == FULLBAND_48
}
