/*
 * Sends every AudioSink call to the primary until it fails to start or reports itself unhealthy,
 * then releases it and builds one fallback for the rest of this object's life. Either start() or
 * write() can trigger the switch, and onSwitch receives the reason. Buffer stats and labels are
 * read through active, so they follow whichever sink is current.
 */
package com.minotia.android.data.audio

/**
 * Wraps a primary sink with one-shot fallback: on primary start() failure or an
 * unhealthy primary stream, rebuild via [fallbackFactory] and carry on.
 */
class FallbackAudioSink(
    private val primary: MonitoredAudioSink,
    private val fallbackFactory: () -> AudioSink,
    private val onSwitch: (String) -> Unit = {},
) : AudioSink {
    private var fallback: AudioSink? = null
    var usingFallback = false
        private set
    var fallbackReason: String? = null
        private set

    private val active: AudioSink get() = fallback ?: primary

    override fun start(): Boolean {
        if (usingFallback) return active.start()
        // An exception thrown by primary.start() is handled the same way as a false return.
        val started = try { primary.start() } catch (_: Throwable) { false }
        // A primary that starts but is already unhealthy still switches, with its own reason
        // string.
        if (!started || !primary.healthy) {
            switchToFallback(if (!started) "native-start-failed" else "stream-unhealthy-at-start")
            return active.start()
        }
        return true
    }

    override fun write(pcm: ByteArray): Boolean {
        // Switch once the primary stream reports itself unhealthy.
        if (!usingFallback && !primary.healthy) {
            switchToFallback("stream-disconnected")
            // Start the fallback before writing to it.
            active.start()
        }
        return active.write(pcm)
    }

    override fun pause() {
        active.pause()
    }

    override fun release() {
        try { primary.release() } catch (_: Throwable) {}
        // Both sinks are released, and the primary may already have been released during the
        // switch.
        fallback?.let { try { it.release() } catch (_: Throwable) {} }
    }

    override val bufferMillis: Int get() = active.bufferMillis
    override val underrunCount: Int get() = active.underrunCount
    override val bufferGrowths: Int get() = active.bufferGrowths
    override val lastUnderrunAtMillis: Long? get() = active.lastUnderrunAtMillis
    override val bufferSettled: Boolean get() = active.bufferSettled
    override val bufferClamped: Boolean get() = active.bufferClamped
    override val playoutDetail: PlayoutDetail get() = active.playoutDetail
    override val engineLabel: String
        get() = if (usingFallback) "${active.engineLabel} (fallback: $fallbackReason)" else active.engineLabel

    private fun switchToFallback(reason: String) {
        // This guard keeps the switch to one time, so the factory runs and onSwitch fires at most
        // once.
        if (usingFallback) return
        usingFallback = true
        fallbackReason = reason
        try { primary.release() } catch (_: Throwable) {}
        fallback = fallbackFactory()
        onSwitch(reason)
    }
}
