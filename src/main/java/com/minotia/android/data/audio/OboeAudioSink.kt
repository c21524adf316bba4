package com.minotia.android.data.audio

import android.content.Context
import android.media.AudioManager

/**
 * [MonitoredAudioSink] that plays PCM through a native Oboe stream reached via [OboeNative].
 *
 * Every native call runs inside [gate], and [release] closes the gate before it frees the native
 * stream, so later calls are refused instead of reaching a destroyed stream.
 */
class OboeAudioSink(
    private val context: Context?,
    private val sampleRateHz: Int = 48_000,
    private val channelCount: Int = 1,
    private val onStable: () -> Unit = {},
    private val onUnavailable: (String) -> Unit = {},
) : MonitoredAudioSink {

    // Zero means no native stream exists; every native call below checks this first.
    private var handle: Long = 0L

    /** True once the native stream has accepted audio since it was last started or paused. */
    var hasPlayedAudio: Boolean = false
        private set

    // Never reset by pause or release, so onStable fires at most once per sink.
    private var reportedStable = false

    private val gate = ReleaseGate()

    // The native side writes its statistics into this array; one instance is reused for every
    // snapshot so nothing is allocated on the audio path.
    private val statsBuffer = LongArray(24)

    /** The latest native snapshot. Read from any thread. */
    @Volatile
    var report: OboeStreamReport = OboeStreamReport()
        private set

    @Volatile
    override var healthy: Boolean = true
        private set

    override fun start(): Boolean {
        // A released sink refuses to start and reports no reason.
        if (!gate.tryBeginUse()) return false
        try {
            return startInsideGate()
        } finally {
            gate.endUse()
        }
    }

    private fun startInsideGate(): Boolean {
        if (!OboeNative.available) {
            // Say why the stream cannot start instead of silently returning false.
            healthy = false
            onUnavailable("library-not-loaded")
            return false
        }
        // Later starts reuse the existing stream, so a restart after pause does not allocate
        // again.
        if (handle == 0L) {
            // Burst size is a property of the route, read before the stream exists so the stream
            // can be sized for it.
            val burst = readNativeBurstFrames()
            // A throw from native creation is treated the same as a zero handle.
            handle = runCatching {
                OboeNative.nativeCreate(
                    sampleRateHz = sampleRateHz,
                    channelCount = channelCount,
                    primeFrames = OboePlayoutPolicy.primeFrames(burst, sampleRateHz),
                    capacityFrames = OboePlayoutPolicy.capacityFrames(burst, sampleRateHz),
                    frameMillis = OboePlayoutPolicy.PRODUCER_DELIVERY_MILLIS,
                )
            }.getOrDefault(0L)
            if (handle == 0L) {
                healthy = false
                onUnavailable("native-allocation-failed")
                return false
            }
        }
        // A failed start keeps the handle, so the next start retries on the same stream.
        val started = runCatching { OboeNative.nativeStart(handle) }.getOrDefault(false)
        if (!started) {
            healthy = false
            onUnavailable("stream-open-failed")
        }
        // Refreshed even after a failed start, so report shows the stream's state at failure.
        refreshReport()
        return started
    }

    /**
     * Returns false when the sink has been released, has no native stream, or the native stream
     * accepted nothing.
     */
    override fun write(pcm: ByteArray): Boolean {
        var accepted = false
        if (gate.tryBeginUse()) {
            try {
                if (pcm.isNotEmpty()) {
                    // Read once so the write and the report use the same handle.
                    val current = handle
                    if (current != 0L) {
                        // A throw counts as nothing written.
                        val written = runCatching {
                            OboeNative.nativeWrite(current, pcm, 0, pcm.size)
                        }.getOrDefault(0)
                        // Refreshed even when nothing was accepted, so health and stability are
                        // still checked.
                        refreshReport()
                        if (written > 0) hasPlayedAudio = true
                        accepted = written > 0
                    }
                } else {
                    // An empty write is a successful no-op.
                    accepted = true
                }
            } finally {
                gate.endUse()
            }
        }
        return accepted
    }

    override fun pause() {
        if (gate.tryBeginUse()) {
            try {
                val current = handle
                if (current != 0L) {
                    // A failing pause is ignored, but the played flag is still cleared.
                    runCatching { OboeNative.nativePause(current) }
                    // A paused stream has to accept audio again before it counts as playing.
                    hasPlayedAudio = false
                }
            } finally {
                gate.endUse()
            }
        }
    }

    override fun release() {
        // Close and destroy are best-effort: the handle is dropped first, so a close error must
        // not skip the destroy and leak the native stream.
        if (!gate.close()) return
        val toFree = handle
        // Cleared before the native calls, so refreshReport, which stops at zero, never reads the
        // freed handle.
        handle = 0L
        hasPlayedAudio = false
        // A sink that never created a stream has nothing to free.
        if (toFree == 0L) return
        runCatching { OboeNative.nativeClose(toFree) }
        runCatching { OboeNative.nativeDestroy(toFree) }
    }

    private fun refreshReport() {
        if (handle == 0L) return
        val filled = runCatching { OboeNative.nativeStats(handle, statsBuffer) }
        // A failed read keeps the previous report and skips the health and stability checks.
        if (filled.isFailure) return
        val fresh = OboeStreamReport.from(statsBuffer, channelCount)
        report = fresh

        if (fresh.open) {
            // A failing health query leaves healthy unchanged. Nothing in this class sets healthy
            // back to true.
            val stillHealthy = runCatching { OboeNative.nativeHealthy(handle) }.getOrDefault(true)
            if (!stillHealthy) healthy = false
        }

        // At 48 kHz this is 3000 ms × 48 = 144000 frames written.
        if (!reportedStable && fresh.framesWritten >= stabilityFrames) {
            reportedStable = true
            onStable()
        }
    }

    // Frames that must have been written before the stream counts as stable.
    private val stabilityFrames: Long
        get() = OboePlayoutPolicy.framesFor(STABILITY_MILLIS, sampleRateHz).toLong()

    /**
     * The route's callback burst in frames, as the platform reports it. A missing, unreadable or
     * non-positive value falls back to 192 frames.
     */
    private fun readNativeBurstFrames(): Int {
        val audioManager = context?.getSystemService(AudioManager::class.java)
        val raw = runCatching {
            audioManager
                ?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                ?.toIntOrNull()
        }.getOrNull()
        // The property is a string; a null context or a missing service also ends here.
        return raw?.takeIf { it > 0 } ?: PlayoutBufferPolicy.FALLBACK_BURST_FRAMES
    }

    // Oboe has no adaptive buffer, so these observers report fixed values.
    override val bufferClamped: Boolean get() = false
    override val bufferGrowths: Int get() = 0

    override val bufferMillis: Int get() = report.playoutMillis

    // The episode count is truncated to Int.
    override val underrunCount: Int get() = report.starvationEpisodes.toInt()
    override val lastUnderrunAtMillis: Long? get() = report.lastUnderrunAtMillis

    override val bufferSettled: Boolean get() = true

    override val engineLabel: String get() = report.engineLabel

    override val playoutDetail: PlayoutDetail
        get() {
            // Read once so every field comes from the same snapshot.
            val r = report
            return PlayoutDetail(
                starvationEpisodes = r.starvationEpisodes.toInt(),
                ringUnderruns = r.ringUnderruns,
                ringUnderrunMillis = r.ringUnderrunMillis,
                hardwareXRuns = r.hardwareXRuns,
                maxProducerGapMillis = r.maxProducerGapMillis.toInt(),
                missedProducerSlots = r.missedProducerSlots.toInt(),
                maxOccupancyMillis = OboePlayoutPolicy.millisFor(
                    r.maxOccupancyFrames, r.sampleRateHz),
                minOccupancyMillis = r.minOccupancyFrames?.let {
                    // An absent minimum stays null rather than becoming 0 ms.
                    OboePlayoutPolicy.millisFor(it, r.sampleRateHz)
                },
                occupancyAtWorstGapMillis = OboePlayoutPolicy.millisFor(
                    r.occupancyAtWorstGapFrames, r.sampleRateHz),
            )
        }

    private companion object {
        /** Milliseconds of written audio after which [onStable] is called, once. */
        const val STABILITY_MILLIS = 3_000
    }
}
