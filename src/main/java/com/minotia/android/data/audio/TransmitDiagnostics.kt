package com.minotia.android.data.audio

import com.minotia.android.data.network.LocalAddressSelection
import com.minotia.android.data.network.RelaySource
import com.minotia.android.data.network.isNeverRoutableToRelay
import com.minotia.android.data.network.sharesSubnetWithRelay

/** A snapshot of the transmit path, its relay registration and the receive side, for diagnostics. */
data class TransmitDiagnostics(
    val relayReachability: String = "not started",
    val encoderMode: String = "",
    val encoderVendorParameters: String = "",
    val counters: TransmitCounters = TransmitCounters(),
    val registration: MediaRegistrationRecord = MediaRegistrationRecord(),
    val relayHost: String = "",
    /** Where [relayHost] came from. */
    val relaySource: RelaySource = RelaySource.BUILT_IN,
    val relayPort: Int = 0,
    val localPort: Int? = null,
    val groupId: String = "",
    val userId: String = "",
    val kms: KmsRecord = KmsRecord(),
    /** The local address selection, or null when none is known. */
    val addressSelection: LocalAddressSelection? = null,
    /** Age of the current registration in milliseconds, or null when unknown. */
    val registrationAgeMs: Long? = null,
    /** Milliseconds the relay has been silent, or null when unknown. */
    val relaySilentForMillis: Long? = null,
    val adaptiveBitrateMode: AdaptiveBitrateMode = AdaptiveBitrateMode.DEFAULT,
    val registrationRefreshes: Int = 0,
    /** Receive-side diagnostics. */
    val receive: ReceiveDiagnostics = ReceiveDiagnostics(),
    /** The effects applied to the microphone capture. */
    val captureEffects: CaptureEffects = CaptureEffects(),
    /** The latency budget. */
    val latency: LatencyBudget = LatencyBudget(),
    val secureReceive: SecureReceiveCounters = SecureReceiveCounters(),
) {
    /**
     * Recomputed from [counters] on every read rather than stored, so a copy() with new counters
     * or ages always reports matching health. Because it is declared in the class body, it is left
     * out of equals, hashCode, toString and copy. Null ages mean unknown and are passed through
     * unchanged. The burst flag is read from the same counters instance, so it cannot disagree
     * with them.
     */
    val health: TransmitHealth
        get() = counters.transmitHealth(
            registrationAgeMillis = registrationAgeMs,
            relaySilentForMillis = relaySilentForMillis,
            burstFired = counters.sendBurstFired,
        )

    /** Whether the registered listen address shares a subnet with the relay host. */
    val sameSubnetAsRelay: Boolean get() = sharesSubnetWithRelay(registration.listenIp, relayHost)

    /** Whether the registered listen address can never be routed to the relay. */
    val registeredAddressIsUnroutable: Boolean get() = isNeverRoutableToRelay(registration.listenIp)
}
