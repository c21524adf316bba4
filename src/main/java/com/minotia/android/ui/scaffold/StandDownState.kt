/*
 * Tracks a stand-down request as idle, in flight, or failed with its outcome.
 */
package com.minotia.android.ui.scaffold

/** Stand-down operation status. */
sealed interface StandDownState {
    data object Idle : StandDownState
    data object Sending : StandDownState
    data class Failed(val outcome: EmergencyOutcome) : StandDownState
}
