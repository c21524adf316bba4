@file:JvmName("NativeOpusDecoderKt")

package com.minotia.android.data.audio

/**
 * Creates an Opus decoder for the receive path.
 *
 * Preference order:
 *
 *  1. [NativeOpusDecoder] -- libopus through JNI;
 *  2. [OpusAudioDecoder] -- `MediaCodec` Opus, used when the native library
 *     is not available.
 *
 * Returns `(null, reason)` when neither can be created.
 */
fun createAudioDecoder(): Pair<AudioDecoder?, String?> {
    val (nativeDecoder, nativeReason) = NativeOpusDecoder.createOrNull()
    if (nativeDecoder != null) return nativeDecoder to null
    val (platformDecoder, platformReason) = OpusAudioDecoder.createOrNull()
    // A working platform decoder still comes back with a non-null reason that explains why the
    // native one was skipped.
    return platformDecoder to (
        platformReason ?: "native decoder unavailable ($nativeReason)"
        )
}
