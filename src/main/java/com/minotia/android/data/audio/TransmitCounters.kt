/*
 * Immutable snapshot of audio transmit statistics: frame, byte and packet counts, send failures,
 * capture flags and elapsed time.
 */
package com.minotia.android.data.audio

/**
 * Every field defaults to zero or false, so TransmitCounters() is an empty starting state; since
 * all properties are val, changed values need copy().
 */
data class TransmitCounters(
    val capturedFrames: Long = 0,
    val encodedFrames: Long = 0,
    val encodedBytes: Long = 0,
    val packetsSent: Long = 0,
    val sendFailures: Int = 0,
    val sendBurstFired: Boolean = false,
    val worstSendFailureRun: Int = 0,
    val unsignedFrames: Int = 0,
    val capturing: Boolean = false,
    val captureEndedEarly: Boolean = false,
    val elapsedMillis: Long = 0,
)
