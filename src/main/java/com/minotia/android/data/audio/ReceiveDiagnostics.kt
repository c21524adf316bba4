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
