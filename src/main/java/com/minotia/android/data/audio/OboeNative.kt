package com.minotia.android.data.audio

/**
 * JNI bridge to the Oboe native playout stream.
 *
 * All calls after [nativeCreate] take the handle it returned. [OboeAudioSink] routes every call,
 * including [nativeDestroy], through a [ReleaseGate][com.minotia.android.data.audio.ReleaseGate].
 */
internal object OboeNative {

    /** True only when the native library loaded; callers check this before any other call. */
    val available: Boolean = try {
        // Runs once, on first use of this object; available never changes afterwards.
        System.loadLibrary("minotia_oboe"); true
    } catch (_: UnsatisfiedLinkError) {
        // A missing or broken library means this route cannot play, not a crash.
        false
    } catch (_: SecurityException) {
        false
    }

    /**
     * The caller treats a zero result as allocation failure.
     */
    external fun nativeCreate(
        sampleRateHz: Int,
        channelCount: Int,
        primeFrames: Int,
        capacityFrames: Int,
        /** The frame duration the producer delivers. */
        frameMillis: Int,
    ): Long

    external fun nativeDestroy(handle: Long)

    external fun nativeStart(handle: Long): Boolean

    external fun nativePause(handle: Long)

    external fun nativeClose(handle: Long)

    /** Fills [out] with the stream's statistics, as read by [OboeStreamReport.from]. */
    external fun nativeStats(handle: Long, out: LongArray)

    /** False once the native stream reports that it can no longer play. */
    external fun nativeHealthy(handle: Long): Boolean

    /**
     * The caller treats a result above zero as accepted and anything else as refused.
     */
    external fun nativeWrite(handle: Long, pcm: ByteArray, offset: Int, length: Int): Int
}
