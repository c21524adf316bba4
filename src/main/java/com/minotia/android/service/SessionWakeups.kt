package com.minotia.android.service

/**
 * Hands an alarm wake-up to whichever handler is registered; what the wake-up
 * does is decided by the registrant.
 */
object SessionWakeups {
    @Volatile private var onWake: (() -> Unit)? = null

    fun register(handler: () -> Unit) {
        // There is a single slot, so registering replaces any earlier handler.
        onWake = handler
    }

    fun unregister() {
        onWake = null
    }

    /**
     * Runs the registered handler, swallowing anything it throws. Returns
     * whether a handler was registered.
     */
    fun onAlarm(): Boolean {
        val handler = onWake ?: return false
        // A throwing handler still counts as handled, and the caller gets true.
        runCatching { handler() }
        return true
    }
}
