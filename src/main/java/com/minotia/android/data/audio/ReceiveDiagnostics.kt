package com.minotia.android.data.audio

import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText

/**
 * Decode utilisation, in percent, above which a warning is raised.
 */
const val DECODE_UTILISATION_WARN_PERCENT = 80.0

/**
 * Classifies the receive counters of one [ReceiveDiagnostics] into a single [ReceiveHealth], so every surface showing
 * it reaches the same verdict.
 */
fun receiveHealth(diagnostics: ReceiveDiagnostics, maxDepth: Int = 10): ReceiveHealth {
    // These counters only count as receive activity when nonzero. If every one is zero, the result
    // is NOTHING_RECEIVED.
    val degraded = diagnostics.lostFrames > 0 || diagnostics.concealedFrames > 0 || diagnostics.lateDropped > 0 ||
        diagnostics.bufferHeldFrames > 0 || diagnostics.jitterMillis > 0.0
    return when {
        // This is checked first, so foreign traffic is reported even when every other counter is
        // zero.
        diagnostics.malformedPackets > 0 || diagnostics.unsupportedPayloadPackets > 0 ->
            ReceiveHealth.RECEIVING_FOREIGN_TRAFFIC

        !degraded -> ReceiveHealth.NOTHING_RECEIVED

        // Late drops count as too jittery only once the buffer is at maxDepth (default 10). While
        // the buffer still has room, they fall through to CONCEALING_LOSS or HEALTHY.
        diagnostics.lateDropped > 0 && diagnostics.bufferDepthFrames >= maxDepth ->
            ReceiveHealth.NETWORK_TOO_JITTERY

        diagnostics.lostFrames > 0 -> ReceiveHealth.CONCEALING_LOSS
        else -> ReceiveHealth.HEALTHY
    }
}

/**
 * The assessments treated as a fault worth a corrective action.
 */
val ReceiveHealth.isFault: Boolean
    get() = when (this) {
        // Concealed loss is not a fault, because concealment is already covering it.
        ReceiveHealth.NOTHING_RECEIVED, ReceiveHealth.HEALTHY, ReceiveHealth.CONCEALING_LOSS -> false
        ReceiveHealth.NETWORK_TOO_JITTERY, ReceiveHealth.RECEIVING_FOREIGN_TRAFFIC -> true
    }

fun receiveHealthMessage(health: ReceiveHealth): UiText = when (health) {
    ReceiveHealth.NOTHING_RECEIVED -> uiText(R.string.audio_rx_nothing)
    ReceiveHealth.HEALTHY -> uiText(R.string.audio_rx_healthy)
    ReceiveHealth.CONCEALING_LOSS -> uiText(R.string.audio_rx_concealing)
    ReceiveHealth.NETWORK_TOO_JITTERY -> uiText(R.string.audio_rx_too_jittery)
    ReceiveHealth.RECEIVING_FOREIGN_TRAFFIC -> uiText(R.string.audio_rx_foreign)
}

/**
 * Receive-side counters for one interval, with every ratio derived on read rather than stored.
 * Each ratio returns null when its denominator is zero, so an interval with no traffic reports "no
 * data" instead of dividing by zero. Conversions to time assume a fixed 20 ms frame. For example,
 * 300 ms of decode over 20 frames is 15 ms per frame, or 75% utilisation, which is below the
 * bottleneck line. At 16 ms per frame it reaches 80% and is flagged.
 */
data class ReceiveDiagnostics(
    val lostFrames: Int = 0,
    val concealedFrames: Int = 0,
    val lateDropped: Int = 0,
    val duplicateDropped: Int = 0,
    val overflowDropped: Int = 0,
    val malformedPackets: Int = 0,
    val unsupportedPayloadPackets: Int = 0,
    val droppedNotListening: Int = 0,
    val discardedOnFloorClear: Int = 0,
    val talkspurtsObserved: Int = 0,
    val jitterMillis: Double = 0.0,
    val bufferDepthFrames: Int = 0,
    // Jitter and depth high-water marks.
    val peakJitterMillis: Double = 0.0,
    val peakDepthFrames: Int = 0,
    // Arrival-weighted cushion occupancy: arrivals that sampled the cushion, and how many of
    // them found it above the floor.
    val cushionArrivals: Long = 0L,
    val cushionArrivalsAboveFloor: Long = 0L,
    val cushionGrowthEvents: Int = 0,
    val largestCushionGrowthFrames: Int = 0,
    val bufferHeldFrames: Int = 0,
    val playedFrames: Int = 0,
    // Wall-clock time the playout loop has spent writing audio.
    val playoutBusyMillis: Long = 0L,
    // Wall-clock time spent decoding.
    val decodeBusyMillis: Long = 0L,
    val decodedFrames: Int = 0,
    val playoutBufferMillis: Int = 0,
    val playoutUnderruns: Int = 0,
    // Growth rebuffers: times the cushion grew to hold content through an arrival stall.
    val playoutGrowths: Int = 0,
    val lastUnderrunAtMillis: Long? = null,
    // Set once the cushion has settled.
    val playoutSettled: Boolean = false,
    // Depth has touched the ceiling.
    val playoutClamped: Boolean = false,
    // Which output path is live — "audiotrack" by default.
    val engine: String = "audiotrack",
    // Output-path telemetry.
    val playoutDetail: PlayoutDetail = PlayoutDetail(),
    // Lost frames recovered through forward error correction.
    val fecRecoveredFrames: Int = 0,
) {
    /** Milliseconds of decode per decoded frame, or null before any frame was decoded. */
    val decodeMillisPerFrame: Double?
        get() = if (decodedFrames == 0) null else decodeBusyMillis.toDouble() / decodedFrames

    /** Per-frame decode time against the 20 ms frame budget. */
    val decodeUtilisationPercent: Double?
        get() = decodeMillisPerFrame?.let { it * 100.0 / FRAME_DURATION_MILLIS }

    /** True once decode takes at least 80% of the frame budget. */
    val decoderIsBottleneck: Boolean
        get() = (decodeUtilisationPercent ?: 0.0) >= DECODE_UTILISATION_WARN_PERCENT

    /** Frames the playhead expected: played plus lost. */
    val expectedFrames: Int
        get() = playedFrames + lostFrames

    /** Buffer depth converted to playout latency at 20 ms per frame. */
    val bufferLatencyMillis: Int
        get() = bufferDepthFrames * FRAME_DURATION_MILLIS

    /**
     * High-water depth as latency at the same 20 ms per frame, so a peak of 6 frames reads as 120
     * ms. Any peak above 3 frames also makes cushionEverMoved true.
     */
    val peakBufferLatencyMillis: Int
        get() = peakDepthFrames * FRAME_DURATION_MILLIS

    /** Of the arrivals that sampled the cushion, the share that found it above the floor,
     *  or null while nothing arrived. */
    val cushionDwellPercent: Double?
        get() = if (cushionArrivals == 0L) null
        else cushionArrivalsAboveFloor * 100.0 / cushionArrivals

    /** True once the cushion ever held more than 3 frames. */
    val cushionEverMoved: Boolean
        get() = peakDepthFrames > 3

    /** Frame loss as a percentage of expected, or null while nothing was expected yet. */
    val lossPercent: Double?
        get() = if (expectedFrames == 0) null else lostFrames * 100.0 / expectedFrames

    /** Share of lost frames the codec actually concealed. */
    val concealedPercent: Double?
        get() = if (lostFrames == 0) null else concealedFrames * 100.0 / lostFrames

    /** Phase of the last underrun. */
    val underrunPhase: UnderrunPhase
        get() = underrunPhase(playoutUnderruns, lastUnderrunAtMillis)

    /** One verdict for the interval. See [receiveHealth] for the rules. */
    val health: ReceiveHealth
        get() = receiveHealth(this)
}
