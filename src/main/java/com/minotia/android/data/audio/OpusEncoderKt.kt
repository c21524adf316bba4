@file:JvmName("OpusEncoderKt")

package com.minotia.android.data.audio

import android.util.Log

private const val ENCODER_TAG = "MinotiaEncoder"

/**
 * The **single tap point** where the audio encoder is chosen.
 *
 * Selection order:
 * 1. [NativeOpusEncoder] -- the preferred path wherever the native library is available.
 *    When it cannot be created, the next option is used.
 * 2. [OpusEncoder] -- the `MediaCodec` Opus encoder.
 * 3. [PcmPassthroughEncoder] -- uncompressed PCM, the last resort so the call still connects.
 */
fun createAudioEncoder(
    sampleRateHz: Int = CAPTURE_SAMPLE_RATE_HZ,
    channelCount: Int = 1,
    bitRate: Int = OpusEncoder.DEFAULT_BIT_RATE,
    frameDurationMillis: Int = FRAME_DURATION_MILLIS,
): EncoderSelection {
    // Native Opus is always tried first.
    val (native, nativeReason) = NativeOpusEncoder.createOrNull(
        sampleRateHz = sampleRateHz,
        channelCount = channelCount,
        frameDurationMillis = frameDurationMillis,
        bitRate = bitRate,
    )
    // On success the reason is null.
    if (native != null) return EncoderSelection(native, null)
    // Native encoding is the preference, so its absence is worth one line rather than a silent fall.
    Log.w(ENCODER_TAG, "native Opus unavailable, falling back: $nativeReason")

    OpusEncoder.createOrNull(
        sampleRateHz = sampleRateHz,
        channelCount = channelCount,
        bitRate = bitRate,
        frameDurationMillis = frameDurationMillis,
    ).let { (opus, reason) ->
        if (opus != null) return EncoderSelection(opus, null)
        // PCM pass-through always succeeds. It carries the MediaCodec failure reason, while the
        // native reason only goes to the log.
        return EncoderSelection(PcmPassthroughEncoder(), reason)
    }
}
