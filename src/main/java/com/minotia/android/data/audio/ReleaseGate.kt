package com.minotia.android.data.audio

/**
 * Coordinates a teardown path against code that wants to do work touching the audio resources.
 *
 * Work is done via [useIfOpen], which holds the gate for its duration; only one use is held at a time. [close] refuses
 * new uses immediately, then blocks until the outstanding use has ended.
 */
class ReleaseGate {
    private var closed = false

    /** Whether a use is currently held: 1 while held, 0 otherwise. */
    private var inUse = 0

    private val lock = Object()

    val isClosed: Boolean get() = synchronized(lock) { closed }

    /**
     * Begins a use, waiting for any current use to end. Returns `false` if the gate is closed or the wait was
     * interrupted — nothing was begun, so the caller must do nothing further. Must be paired with [endUse] (use
     * [useIfOpen] instead to get this for free).
     */
    fun tryBeginUse(): Boolean = synchronized(lock) {
        // The wait ends as soon as the gate closes, so a blocked caller returns false rather than
        // queueing behind teardown.
        while (inUse > 0 && !closed) {
            try {
                lock.wait()
            } catch (e: InterruptedException) {
                // wait() clears the interrupt flag, so it is restored here for callers further up.
                Thread.currentThread().interrupt()
                return@synchronized false
            }
        }
        if (closed) return@synchronized false
        inUse = 1
        true
    }

    fun endUse() {
        synchronized(lock) {
            // An unmatched endUse throws IllegalStateException instead of releasing a use nobody
            // holds.
            check(inUse > 0) { "endUse() without a matching tryBeginUse()" }
            inUse = 0
            lock.notifyAll()
        }
    }

    /**
     * Refuses all future [tryBeginUse] calls immediately, then blocks until the outstanding use has ended.
     * Returns whether this call actually performed the close.
     */
    fun close(): Boolean = synchronized(lock) {
        // A repeated close still waits for the outstanding use, but returns false.
        val first = !closed
        closed = true
        // This wakes callers blocked in tryBeginUse so they see closed and return false.
        lock.notifyAll()
        var interrupted = false
        while (inUse > 0) {
            try {
                lock.wait()
            } catch (e: InterruptedException) {
                // close keeps waiting through interrupts and never returns while a use is still
                // held. The flag is restored for the caller.
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        first
    }
}

/** Runs [block] while holding the gate, or returns [refused] without running it if the gate could not be entered. */
inline fun <T> ReleaseGate.useIfOpen(refused: T, block: () -> T): T {
    if (!tryBeginUse()) return refused
    try {
        return block()
    } finally {
        endUse()
    }
}
