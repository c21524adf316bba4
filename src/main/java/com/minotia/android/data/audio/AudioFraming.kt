package com.minotia.android.data.audio

// PCM framing: 20 ms frames of 16-bit PCM.

const val CAPTURE_SAMPLE_RATE_HZ = 48_000

/** Sample rate of the PCM fallback path. */
const val PCM_FALLBACK_SAMPLE_RATE_HZ = 16_000
const val CAPTURE_CHANNEL_COUNT = 1
const val BYTES_PER_SAMPLE = 2
const val FRAME_DURATION_MILLIS = 20

/** Samples in one frame of [frameDurationMillis] at [sampleRateHz]. */
fun samplesPerFrame(
    sampleRateHz: Int = CAPTURE_SAMPLE_RATE_HZ,
    frameDurationMillis: Int = FRAME_DURATION_MILLIS,
): Int = sampleRateHz * frameDurationMillis / 1000

/**
 * At 48 kHz mono that is 960 samples, or 1920 bytes. At the 16 kHz fallback it is 320 samples, or
 * 640 bytes. Integer division truncates rates that are not multiples of 50.
 */
fun bytesPerFrame(
    sampleRateHz: Int = CAPTURE_SAMPLE_RATE_HZ,
    frameDurationMillis: Int = FRAME_DURATION_MILLIS,
    channelCount: Int = CAPTURE_CHANNEL_COUNT,
): Int = samplesPerFrame(sampleRateHz, frameDurationMillis) * channelCount * BYTES_PER_SAMPLE

/** The RTP timestamp increment for one frame on [format]'s clock. */
fun rtpTimestampIncrement(format: AudioWireFormat, frameDurationMillis: Int = FRAME_DURATION_MILLIS): Int =
    format.rtpClockRateHz * frameDurationMillis / 1000
