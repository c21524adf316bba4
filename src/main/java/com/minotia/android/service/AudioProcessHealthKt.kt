@file:JvmName("AudioProcessHealthKt")

package com.minotia.android.service

/**
 * Apply [event] to [current], returning the new health.
 */
fun applyAudioProcessEvent(
    current: AudioProcessHealth,
    event: AudioProcessEvent,
    atMillis: Long,
): AudioProcessHealth = when (event) {
    // Recovery time is stamped only when previously down; other connects keep it.
    AudioProcessEvent.CONNECTED -> current.copy(
        connected = true,
        everConnected = true,
        // Connecting while down is a recovery.
        down = false,
        lastRecoveryAtMillis = if (current.down) atMillis else current.lastRecoveryAtMillis,
    )
    // Deaths before any connect add no restart.
    AudioProcessEvent.DIED -> if (!current.everConnected) {
        // Never bound: only the connection flag changes.
        current.copy(connected = false)
    } else {
        // Repeated deaths while down each count.
        current.copy(
            connected = false,
            restarts = current.restarts + 1,
            down = true,
            lastDeathAtMillis = atMillis,
        )
    }
    // Down and restarts stay untouched.
    AudioProcessEvent.RELEASED -> current.copy(connected = false)
}
