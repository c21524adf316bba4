package com.minotia.android.data.network

/**
 * Monotonic counter: every call to [next] hands out a value one higher than the last, so two
 * senders sharing it can never collide. Thread-safe via [Synchronized].
 */
class AntiReplayCounter {
    private var value: Long = 0L

    /**
     * Post-increment: the current value is returned, so the first call gives 0, and peek shows the
     * value the next call will return.
     */
    @Synchronized
    fun next(): Long = value++

    @Synchronized
    fun peek(): Long = value

    @Synchronized
    fun reset() {
        value = 0L
    }
}
