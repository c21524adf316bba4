/*
 * Result of a heartbeat: Renewed carries an interval; TransientFailure and FloorLost carry
 * nothing.
 */
package com.minotia.android.data.model

sealed interface HeartbeatOutcome {
    data class Renewed(val intervalMillis: Long) : HeartbeatOutcome
    data object TransientFailure : HeartbeatOutcome
    data object FloorLost : HeartbeatOutcome
}
