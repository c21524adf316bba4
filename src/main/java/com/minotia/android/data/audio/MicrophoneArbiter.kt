package com.minotia.android.data.audio

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Knows whether PTT capture in this process holds the microphone, counting open captures and publishing whether any
 * is still open.
 */
class MicrophoneArbiter : MicrophoneOwnership {
    /** Mutated only through [pttOpened] / [pttReleased]. */
    private val openCaptures = AtomicInteger(0)
    private val held = MutableStateFlow(false)
    override val pttHoldsMicrophone: StateFlow<Boolean> = held.asStateFlow()

    /**
     * A snapshot only; another thread may open or release right after it is read.
     */
    val openCount: Int get() = openCaptures.get()

    /** One more open capture. */
    @Synchronized
    fun pttOpened() {
        // The count is at least one after an increment, so an open always publishes true.
        held.value = openCaptures.incrementAndGet() > 0
    }

    /** One fewer open capture. Floors at zero so a misbalanced release can never leave the count negative. */
    @Synchronized
    fun pttReleased() {
        // With two captures open, three releases leave zero, not minus one. Held turns false on
        // the release that reaches zero.
        val remaining = openCaptures.updateAndGet { if (it > 0) it - 1 else 0 }
        held.value = remaining > 0
    }

    companion object {
        /** The process singleton. */
        val shared = MicrophoneArbiter()
    }
}
