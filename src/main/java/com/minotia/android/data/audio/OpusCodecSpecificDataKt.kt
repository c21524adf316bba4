@file:JvmName("OpusCodecSpecificDataKt")

package com.minotia.android.data.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal const val OPUS_DECODE_CHANNEL_COUNT = 1

internal const val OPUS_DECODE_SAMPLE_RATE_HZ = 48_000

/**
 * Size of the Opus identification header written by [opusIdentificationHeader]. The OpusHead
 * body is 19 bytes including its 8-byte magic.
 */
internal const val OPUS_HEAD_SIZE = 19

/**
 * Decoder pre-skip: 3840 samples, 80 ms at 48 kHz. It is written into the identification header
 * and, as a duration, into the codec-delay buffer.
 */
internal const val OPUS_PRE_SKIP_SAMPLES = 3840

/**
 * CSD-2, the Opus seek pre-roll: 80 ms, carried as a little-endian int64 of nanoseconds.
 */
internal const val OPUS_SEEK_PRE_ROLL_NANOS = 80_000_000L

internal fun opusIdentificationHeader(
    channelCount: Int = 1,
    preSkipSamples: Int = OPUS_PRE_SKIP_SAMPLES,
    inputSampleRateHz: Int = 48_000,
): ByteArray {
    require(channelCount in 1..2) {
        "Mapping family 0 covers 1 or 2 channels, was $channelCount"
    }
    // Pre-skip is stored as an unsigned 16-bit field. For example, 40000 passes the check and
    // toShort keeps the same two bytes.
    require(preSkipSamples in 0..0xFFFF) { "Pre-skip must fit 16 bits, was $preSkipSamples" }

    // The layout is 8 (magic) + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, all little-endian, which fills
    // OPUS_HEAD_SIZE exactly.
    return ByteBuffer.allocate(OPUS_HEAD_SIZE)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(OPUS_HEAD_MAGIC)
        .put(1) // Version.
        .put(channelCount.toByte())
        .putShort(preSkipSamples.toShort())
        .putInt(inputSampleRateHz)
        .putShort(0) // Output gain (Q7.8 dB): none.
        .put(0) // Mapping family 0: one stream, no map.
        .array()
}

internal fun opusDurationCodecData(nanos: Long): ByteArray =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(nanos).array()

internal fun opusCodecDelayNanos(
    preSkipSamples: Int = OPUS_PRE_SKIP_SAMPLES,
    sampleRateHz: Int = 48_000,
): Long = preSkipSamples * 1_000_000_000L / sampleRateHz

private val OPUS_HEAD_MAGIC = "OpusHead".toByteArray(Charsets.US_ASCII)
