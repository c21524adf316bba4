package com.minotia.android.data.audio

import kotlinx.coroutines.flow.StateFlow

/**
 * The read side: whether PTT in this process is holding the microphone.
 */
interface MicrophoneOwnership {
    /**
     * A StateFlow, so a new collector gets the current value at once.
     */
    val pttHoldsMicrophone: StateFlow<Boolean>
}
