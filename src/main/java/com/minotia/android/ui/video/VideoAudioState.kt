package com.minotia.android.ui.video

/**
 * The audio state the UI renders and that decides whether the microphone
 * track is enabled.
 */
enum class VideoAudioState {
    /** Audio has not been granted for this call. */
    NOT_GRANTED,
    /** Audio is granted but the record permission is missing. */
    NO_PERMISSION,
    /** The microphone is enabled. */
    LIVE,
    /** Muted while PTT holds the microphone. */
    MUTED_FOR_PTT;

    /**
     * The only state in which the microphone track is enabled.
     * Exhaustive on purpose: a new state forces a decision here.
     */
    val trackEnabled: Boolean
        get() = when (this) {
            // Only LIVE enables the track, and every state is listed without an else.
            MUTED_FOR_PTT -> false
            NOT_GRANTED -> false
            NO_PERMISSION -> false
            LIVE -> true
        }

    companion object {
        /**
         * The microphone is live only while audio is granted, the record permission
         * is held and PTT does not hold the microphone.
         */
        fun of(
            audioGranted: Boolean,
            recordPermission: Boolean,
            pttHoldsMicrophone: Boolean,
        ): VideoAudioState = when {
            // The checks run in precedence order. A missing grant outranks a missing permission,
            // which outranks PTT. So no grant while PTT holds the microphone still gives
            // NOT_GRANTED, not MUTED_FOR_PTT.
            !audioGranted -> NOT_GRANTED
            !recordPermission -> NO_PERMISSION
            pttHoldsMicrophone -> MUTED_FOR_PTT
            else -> LIVE
        }
    }
}
