package com.minotia.android.data.audio

import com.minotia.android.text.UiText

/**
 * The audio status of the PTT voice call — what this device's talk/listen pipeline is doing right now, for the call
 * card.
 */
sealed interface PttAudioStatus {
    /** No floor media in either direction. */
    data object Idle : PttAudioStatus

    /** The audio pipeline is joining the call. */
    data object Joining : PttAudioStatus

    /** This device holds the floor and is sending audio. */
    data class Transmitting(
        /**
         * Which wire format is used for this call.
         */
        val wireFormat: AudioWireFormat,

        /**
         * Present only when Opus was requested but could not be used for this call; null otherwise.
         */
        val opusUnavailableReason: UiText?,
    ) : PttAudioStatus

    /**
     * Another member holds the floor and this device is taking in their audio. A status with no
     * media in either direction is Idle, not Receiving with playing false.
     */
    data class Receiving(
        /** Whose voice this is. */
        val speakerId: String,

        /** Whether the received audio is currently playing. */
        val playing: Boolean,
    ) : PttAudioStatus

    /**
     * The talk/listen pipeline hit a failure this call can't recover from (e.g. no microphone); [reason] says why.
     */
    data class Failed(val reason: UiText) : PttAudioStatus
}
