package com.minotia.android.data.audio

import com.minotia.android.service.SessionTrace

/**
 * Echo cancellation over the native audio processing module (AEC3), fed 16-bit little-endian PCM frames.
 *
 * Capture frames are processed in place when their length is a whole number of [CHUNK_SAMPLES] chunks. Render
 * (far-end) frames are accumulated in [renderQueue] and handed to the native side in [CHUNK_SAMPLES]-sample units,
 * so render frames of any length are accepted.
 */
class NativeApm private constructor(
    private var handle: Long,
) : AudioProcessor {
    /** Mic frames this instance was given. */
    private var captureFrames = 0L
    /** Capture frames whose sample sum changed across native processing. */
    private var captureChanged = 0L
    /** Frames whose length broke [CHUNK_SAMPLES] alignment: AEC3 didn't run. */
    private var captureSkipped = 0L
    /**
     * Volatile so that a close on another thread is seen by the next process call.
     */
    @Volatile private var closed: Boolean = false

    /** Count of non-zero native error returns; traced on the first and then every [ERROR_TRACE_EVERY]th. */
    private var errors = 0L
    private var lastError = 0
    private var renderChunks = 0L
    private var renderFrames = 0L
    /** The last render delay hint, written only from [setRenderDelayMillis]. */
    private var lastRenderDelayMillis = -1
    /** 16-bit samples waiting for a whole 480-sample render chunk. Grows rarely; see [processRender]. */
    private var renderQueue = ShortArray(CHUNK_SAMPLES * 8)
    /**
     * Samples held at the front of [renderQueue]. Between calls this is always below
     * CHUNK_SAMPLES.
     */
    private var renderQueued = 0

    // Scratch reused across calls.
    private val captureScratch = ShortArray(SAMPLES_PER_FRAME)
    private val renderScratch = ShortArray(CHUNK_SAMPLES)

    @Synchronized
    override fun processCapture(frame: ByteArray) {
        captureFrames++
        process(frame, captureScratch, capture = true)
    }

    @Synchronized
    override fun processRender(frame: ByteArray) {
        if (closed || handle == 0L) return
        renderFrames++
        val incoming = frame.size / 2
        if (incoming == 0) return
        // Grows to the larger of the need and double the size. For example, with capacity 3840,
        // 400 queued and 3600 incoming, max(4000, 7680) gives 7680.
        if (renderQueued + incoming > renderQueue.size) {
            renderQueue = renderQueue.copyOf(maxOf(renderQueued + incoming, renderQueue.size * 2))
        }
        for (i in 0 until incoming) {
            // Little-endian: the low byte is masked unsigned and the high byte keeps its sign, so
            // bytes 0x34, 0x12 give 0x1234.
            val lo = frame[i * 2].toInt() and 0xFF
            val hi = frame[i * 2 + 1].toInt()
            renderQueue[renderQueued + i] = ((hi shl 8) or lo).toShort()
        }
        renderQueued += incoming
        var consumed = 0
        // For example, 479 queued plus 960 incoming makes 1439. Two chunks go out and 479 stay
        // queued.
        while (renderQueued - consumed >= CHUNK_SAMPLES) {
            renderQueue.copyInto(renderScratch, 0, consumed, consumed + CHUNK_SAMPLES)
            val result = nativeProcessRender(handle, renderScratch)
            if (result != 0) {
                // Counted and traced; render feeding continues.
                noteError(result)
            } else {
                renderChunks++
            }
            // A chunk that errored is still consumed, so a failing native call never stalls the
            // queue.
            consumed += CHUNK_SAMPLES
        }
        if (consumed > 0) {
            // Moves the leftover samples to the front so the next frame appends after them.
            renderQueue.copyInto(renderQueue, 0, consumed, renderQueued)
            renderQueued -= consumed
        }
    }

    /** Converts a frame to samples, runs the native module on it, and writes the result back on success. */
    private fun process(frame: ByteArray, scratch: ShortArray, capture: Boolean) {
        if (closed || handle == 0L) return
        val frames = frame.size / 2
        // Capture frames must split into whole 480-sample chunks. Lengths of 480 or 960 pass; 1000
        // is counted as skipped and left untouched.
        if (frames == 0 || frames % CHUNK_SAMPLES != 0) {
            captureSkipped++
            return
        }
        // Frames of another length get a buffer of their own size.
        val shorts = if (frames == scratch.size) scratch else ShortArray(frames)
        for (i in 0 until frames) {
            val lo = frame[i * 2].toInt() and 0xFF
            val hi = frame[i * 2 + 1].toInt()
            shorts[i] = ((hi shl 8) or lo).toShort()
        }
        // Sample sums before and after processing tell whether the capture frame was altered.
        var capEnergy = 0L
        var capLatest = 0L
        // A sum, not energy: a change that keeps the total equal is not counted in
        // [captureChanged].
        if (capture) for (s in shorts) {
            capEnergy += s.toLong()
        }
        val result = if (capture) nativeProcessCapture(handle, shorts) else nativeProcessRender(handle, shorts)
        if (capture) {
            for (s in shorts) {
                capLatest += s.toLong()
            }
            if (capLatest != capEnergy) captureChanged++
        }
        // On a native error the caller's bytes are left exactly as they came in.
        if (result != 0) {
            noteError(result)
            return
        }
        for (i in 0 until frames) {
            val v = shorts[i].toInt()
            // Written back little-endian, low byte first, matching the read above.
            frame[i * 2] = (v and 0xFF).toByte()
            frame[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
    }

    @Synchronized
    override fun setRenderDelayMillis(millis: Int) {
        if (closed || handle == 0L) return
        lastRenderDelayMillis = millis
        nativeSetStreamDelayMs(handle, millis)
        SessionTrace.record(SessionTrace.Area.AUDIO, "aec3: render delay hint ${millis}ms")
    }

    @Synchronized
    override fun summary(): String {
        if (closed || handle == 0L) return "aec3: closed"
        val stats = nativeStats(handle)
        val feed = "feed: cap=$captureFrames capSkipped=$captureSkipped renderFrames=$renderFrames " +
            "renderChunks=$renderChunks queued=$renderQueued errors=$errors lastError=$lastError"
        return "aec3: $stats | $feed"
    }

    /** The compact screen line. */
    @Synchronized
    override fun uiSummary(config: String): String {
        if (closed || handle == 0L) return "echo: off"
        return compactEcho(
            nativeStats(handle),
            renderChunks,
            captureFrames,
            renderFrames,
            lastRenderDelayMillis,
            config,
            captureChanged,
            errors,
            lastError,
        )
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // The handle is cleared before destroy, so later calls see zero and return early.
        val h = handle
        handle = 0L
        if (h != 0L) nativeDestroy(h)
        SessionTrace.record(SessionTrace.Area.AUDIO, "aec3: closed after $errors process error(s)")
    }

    private fun noteError(result: Int) {
        errors++
        lastError = result
        // Traces errors 1, 250, 500 and so on.
        if (errors == 1L || errors % ERROR_TRACE_EVERY == 0L) {
            SessionTrace.record(SessionTrace.Area.AUDIO, "aec3: process error $result (total $errors)")
        }
    }

    companion object {
        /** Samples per native processing chunk. */
        const val CHUNK_SAMPLES = 480
        /** Samples in a capture frame the scratch buffer is sized for. */
        const val SAMPLES_PER_FRAME = 960

        private const val ERROR_TRACE_EVERY = 250L

        // Outcome of loading the native library; null until the first attempt.
        @Volatile private var libraryLoaded: Boolean? = null

        /**
         * null when the native library does not load or the native instance cannot be created; the call then runs
         * without echo cancellation.
         */
        fun createOrNull(
            sampleRateHz: Int = 48000,
            channels: Int = 1,
            trace: (String) -> Unit = { SessionTrace.record(SessionTrace.Area.AUDIO, it) },
        ): NativeApm? {
            if (!load(trace)) return null
            // A throw here is traced and treated like a zero handle.
            val handle = runCatching { nativeCreate(sampleRateHz, channels) }
                .onFailure { trace("aec3: create threw ${it.javaClass.simpleName}: ${it.message}") }
                .getOrDefault(0L)
            if (handle == 0L) {
                trace("aec3: NOT created - the call runs without echo cancellation")
                return null
            }
            trace("aec3: created for $sampleRateHz Hz, $channels channel(s)")
            return NativeApm(handle)
        }

        private fun load(trace: (String) -> Unit): Boolean {
            // Only the first attempt loads the library; a failure is cached, so later calls return
            // false without retrying.
            libraryLoaded?.let { return it }
            val loaded = runCatching { System.loadLibrary("minotia_apm") }
                .onFailure { trace("aec3: libmcptt_apm.so did not load (${it.message})") }
                .isSuccess
            libraryLoaded = loaded
            return loaded
        }

        @JvmStatic private external fun nativeCreate(sampleRateHz: Int, channels: Int): Long

        @JvmStatic private external fun nativeDestroy(handle: Long)

        @JvmStatic private external fun nativeProcessCapture(handle: Long, frame: ShortArray): Int

        @JvmStatic private external fun nativeProcessRender(handle: Long, frame: ShortArray): Int

        @JvmStatic private external fun nativeSetStreamDelayMs(handle: Long, delayMs: Int)

        @JvmStatic private external fun nativeStats(handle: Long): String
    }
}

/**
 * Compact form of the APM stats string for the always-visible status line: keeps
 * only the echo-related signals (ERLE, requested AEC mode, changed reference frames,
 * errors, config, measured delay, buffer and feed counters) so it stays legible at
 * a glance.
 */
internal fun compactEcho(
    stats: String,
    renderChunks: Long,
    captureFrames: Long,
    renderFrames: Long = -1,
    bufferMillis: Int = -1,
    config: String = "",
    changedFrames: Long = -1,
    errors: Long = 0,
    lastError: Int = 0
): String {
    // Prints one decimal, so "erle=12.345" shows as "12.3"; missing or non-numeric reads as "n/a".
    val erle = echoValue(stats, "erle")?.toDoubleOrNull()?.let { String.format("%.1f", it) } ?: "n/a"
    // Truncated toward zero: "delay=41.9" shows as 41.
    val delay = echoValue(stats, "delay")?.toDoubleOrNull()?.toInt()?.toString() ?: "n/a"
    // Negative counters mean "not supplied" and drop the field rather than print -1.
    val rf = if (renderFrames >= 0) " rf=$renderFrames" else ""
    val buf = if (bufferMillis >= 0) " buf=${bufferMillis}ms" else ""
    // The APM config line rides on its own line: too long to share the echo row.
    val cfg = config.trim()
    val chg = if (changedFrames >= 0) " chg=$changedFrames/$captureFrames" else ""
    // Printed even at zero, so a clean run reads "err=0".
    val err = if (errors > 0) " err=$errors($lastError)" else " err=0"
    // aec= with OFF possibly suffixed by "(mobile)".
    val aec = Regex("aec=(on|OFF)(\\(mobile\\))?").find(stats)?.value?.let { " $it" } ?: ""
    // Three lines: echo row, config row, then delay and feed counters.
    return "erle=${erle}dB$aec$chg$err\n$cfg\ndelay=${delay}ms$buf feed=$renderChunks/$captureFrames$rf"
}

/**
 * First match only; accepts an optional minus and decimals, e.g. "erle=-3.25" yields "-3.25".
 */
private fun echoValue(stats: String, name: String): String? =
    Regex("$name=(-?[0-9]+(?:\\.[0-9]+)?)").find(stats)?.groupValues?.get(1)
