package com.minotia.android.data.audio

/**
 * An [AudioSink] decorator that feeds every written render frame into the processor as the echo reference and
 * forwards it to the wrapped sink unchanged.
 */
class ReferenceTapSink(private val inner: AudioSink, private val processor: AudioProcessor) : AudioSink {
    private var reportedDelayMillis = -1

    override fun start(): Boolean = inner.start()

    override fun write(pcm: ByteArray): Boolean {
        // Keep the processor's render delay in step with the playout buffer. Reported only when it changes — -1
        // means "not yet known".
        val delay = inner.bufferMillis
        // A zero or negative buffer size is never passed on. The delay is reported again only when
        // the buffer changes, e.g. 40, 40, 60 reports 40 and then 60.
        if (delay > 0 && delay != reportedDelayMillis) {
            reportedDelayMillis = delay
            processor.setRenderDelayMillis(delay)
        }
        // The reference goes in before the frame reaches the wrapped sink, so the processor has it
        // no later than the frame is queued for playout.
        processor.processRender(pcm)
        return inner.write(pcm)
    }

    override fun pause() {
        inner.pause()
    }

    override fun release() {
        inner.release()
    }

    override val bufferMillis: Int get() = inner.bufferMillis

    override val underrunCount: Int get() = inner.underrunCount

    override val bufferGrowths: Int get() = inner.bufferGrowths

    override val lastUnderrunAtMillis: Long? get() = inner.lastUnderrunAtMillis

    override val bufferSettled: Boolean get() = inner.bufferSettled

    override val bufferClamped: Boolean get() = inner.bufferClamped

    override val engineLabel: String get() = inner.engineLabel + "+aec3"

    override val playoutDetail: PlayoutDetail get() = inner.playoutDetail
}
