package com.minotia.android.ui.scaffold

/** Health of the network link, shown on the status line. */
sealed interface LinkHealth {
    data object Unknown : LinkHealth
    data object Offline : LinkHealth
    /**
     * Either metric may be null, so Online can carry no measurements.
     */
    data class Online(val roundTripMillis: Int? = null, val lossPercent: Double? = null) : LinkHealth
}
