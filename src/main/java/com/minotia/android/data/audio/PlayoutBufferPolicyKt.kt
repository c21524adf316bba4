@file:JvmName("PlayoutBufferPolicyKt")

package com.minotia.android.data.audio

/**
 * Classifies a session's accumulated underruns for the shutdown diagnostic.
 *
 * Underruns inside [PlayoutBufferPolicy]'s settling window are the
 * stream-open transient, so they are reported apart from underruns that
 * happened after the stream settled.
 */
fun underrunPhase(
    underruns: Int,
    lastUnderrunAtMillis: Long?,
    settlingWindowMillis: Long = PlayoutBufferPolicy.SETTLING_WINDOW_MILLIS,
): UnderrunPhase = when {
    // A missing timestamp means NONE even when the count is positive.
    underruns <= 0 || lastUnderrunAtMillis == null -> UnderrunPhase.NONE
    // Only the last underrun is compared, and the boundary is inclusive. One late underrun moves
    // the whole session to AFTER_SETTLING.
    lastUnderrunAtMillis <= settlingWindowMillis -> UnderrunPhase.WHILE_SETTLING
    else -> UnderrunPhase.AFTER_SETTLING
}
