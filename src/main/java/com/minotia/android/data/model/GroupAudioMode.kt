package com.minotia.android.data.model

/** The local user's audio mode within the active group, derived from the floor
 *  state. */
sealed interface GroupAudioMode {
    /** The local user holds the floor. */
    data object Transmitting : GroupAudioMode

    /** Someone else holds the floor. */
    data class Listening(val speakerId: String) : GroupAudioMode

    /** Floor free. */
    data object Idle : GroupAudioMode

    /** A direct call is ACTIVE: a DUPLEX audio mode with no floor. */
    data class Duplex(val peerId: String) : GroupAudioMode
}
