package com.minotia.android.data.model

/**
 * What the press-to-talk button should do right now, as seen by this client.
 *
 * Computed from the floor speaker and queue by [pttButtonState].
 */
sealed interface PttButtonState {
    /** We hold the floor; the microphone is open to the group. */
    data object Speaking : PttButtonState

    /** We are queued; [position] is 1-based. */
    data class Queued(val position: Int) : PttButtonState

    /** Someone else holds the floor. */
    data class Blocked(val speakerId: String) : PttButtonState

    /** The group is free; pressing will request the floor. */
    data object Idle : PttButtonState

    /** Our own user id is not known. */
    data object Unknown : PttButtonState
}
