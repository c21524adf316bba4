@file:JvmName("PttButtonStateKt")

package com.minotia.android.data.model

/**
 * Derives the push-to-talk button state from the current floor speaker and the queue.
 *
 * Our own entry is found by comparing each speaker's user id with [myUserId]; without an id of our
 * own the state is [PttButtonState.Unknown].
 */
fun pttButtonState(
    currentSpeaker: FloorSpeaker?,
    queue: List<FloorSpeaker>,
    myUserId: String?,
): PttButtonState {
    if (myUserId == null) return PttButtonState.Unknown
    // Holding the floor takes precedence over any queue entry of ours that is still listed.
    if (currentSpeaker?.userId == myUserId) return PttButtonState.Speaking
    val position = queue.indexOfFirst { it.userId == myUserId }
    // indexOfFirst is 0-based and -1 when absent, so index 0 becomes position 1.
    if (position >= 0) return PttButtonState.Queued(position + 1)
    return if (currentSpeaker != null) {
        PttButtonState.Blocked(currentSpeaker.userId)
    } else {
        PttButtonState.Idle
    }
}
