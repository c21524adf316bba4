package com.minotia.android.data.audio

import android.os.SystemClock
import com.minotia.android.R
import com.minotia.android.data.network.InvalidRtpPacketException
import com.minotia.android.data.network.MediaSocket
import com.minotia.android.data.network.PAYLOAD_TYPE_OPUS
import com.minotia.android.data.network.RtpPacket
import com.minotia.android.data.network.isKeepaliveFrame
import com.minotia.android.data.network.parseRtpPacket
import com.minotia.android.service.SessionTrace
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the active talker's Opus RTP media and plays it out.
 *
 * Frames are only played while listening is on (see [setListening]) or while the tail
 * of a released talkspurt drains.
 *
 * [run] waits in [MediaSocket.receive] for at most [RECEIVE_TIMEOUT_MILLIS] at a time,
 * so it notices scope cancellation promptly; it stops when the socket reports that it
 * was closed, and always calls [close] on the way out.
 */
internal class GroupAudioReceiver(
    private val socket: MediaSocket,
    private val playback: AudioSink = AudioPlayback(),
    private val decoderFactory: () -> Pair<AudioDecoder?, String?> = { createAudioDecoder() },
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val onKeepalive: (ByteArray) -> Unit = {},
    private val onStatus: (ReceiveState) -> Unit,
) {
    @Volatile
    private var listening: Boolean = false

    fun setListening(enabled: Boolean) {
        // After close() the call is ignored.
        if (!gate.tryBeginUse()) return
        try {
            // Repeated calls with the same value change nothing, so they neither reset the stream
            // nor count an extra talkspurt.
            if (listening == enabled) return
            listening = enabled
            if (enabled) {
                // Frames buffered during a short handover gap are kept; after a longer
                // silence the buffer starts clean.
                synchronized(bufferLock) {
                    // For example, a last arrival 100 ms ago keeps the buffered frames, while 200
                    // ms ago discards them and counts them as discarded.
                    if (clock() - lastArrivalAt > HEAD_GRACE_MILLIS) {
                        discardedOnFloorClear += jitterBuffer.size
                        jitterBuffer.reset()
                    }
                }
                // The silence before listening resumed would otherwise register as a large
                // arrival-time deviation.
                jitterEstimator.resetStream()
                listeningSinceMillis = clock()
                // Returning to listening cancels any pending tail drain, so the remaining frames
                // play under normal polling.
                drainingUntilMillis = 0L
                reportedPlaying = false
                onStatus(ReceiveState.Waiting)
            } else {
                // Let the tail of the current talkspurt play out; the stream is reset
                // once this bounded drain finishes.
                talkspurtsObserved++
                drainingUntilMillis = clock() + TAIL_GRACE_MILLIS
                publishStats()
            }
        } finally {
            gate.endUse()
        }
    }

    private val jitterBuffer = JitterBuffer()
    private val jitterEstimator = JitterEstimator()
    // Peak jitter and cushion growth, published in ReceiveDiagnostics.
    private val cushionTrace = CushionTrace()

    /**
     * Guards [jitterBuffer] across the two coroutines that touch it: the receive loop
     * ([handleDatagram], driven from [run]'s IO context) offers freshly received
     * packets while [playLoop] (a child of that same scope) polls for one to play,
     * possibly on a different thread.
     */
    private val bufferLock = Any()

    /** Guards the decoder, playback and concealment state between the receive loop and [playLoop]. */
    private val decodeLock = Any()

    @Volatile
    private var lastArrivalAt: Long = 0L
    private var listeningSinceMillis: Long = 0L

    @Volatile
    private var drainingUntilMillis: Long = 0L
    // A drain deadline of 0 means not draining. Any other value is the time at which the tail
    // drain is forced to finish.
    private val draining: Boolean get() = drainingUntilMillis != 0L
    private var packetsSinceShrink = 0
    var playedFrames = 0
        private set
    var playoutBusyMillis = 0L
        private set
    var decodeBusyMillis = 0L
        private set
    var decodedFrames = 0
        private set
    private var decoder: AudioDecoder? = null
    private var reportedPlaying = false
    private var lastGoodPcm: ShortArray? = null
    private var lastConcealedPcm: PacketLossConcealment.Concealed? = null

    /** Packets that failed RTP parsing. */
    var malformedPackets = 0
        private set

    /** Datagrams that arrived while neither listening nor draining. */
    var droppedNotListening = 0
        private set
    var discardedOnFloorClear = 0
        private set
    var talkspurtsObserved = 0
        private set

    /** Packets whose RTP payload type isn't Opus (111). */
    var unsupportedPayloadPackets = 0
        private set
    var concealedFrames = 0
        private set

    /** Lost frames the decoder's in-band FEC recovered instead of concealing. */
    var fecRecoveredFrames = 0
        private set

    interface ReceiveState {
        data object Waiting : ReceiveState
        data object Playing : ReceiveState
        data object Silent : ReceiveState
        data class Failed(val reason: UiText) : ReceiveState
    }

    suspend fun run(scope: CoroutineScope) = withContext(Dispatchers.IO) {
        val buffer = ByteArray(MAX_DATAGRAM_BYTES)
        // playLoop runs in this IO scope, but it stops on the caller's scope just like the receive
        // loop.
        val player = launch { playLoop(scope) }
        try {
            // receive returns -1 on timeout, -2 once the endpoint is closed, and otherwise the
            // datagram length.
            while (scope.isActive && socket.receive(buffer, RECEIVE_TIMEOUT_MILLIS).let { received ->
                    if (received == -1) {
                        // Nothing arrived within the timeout; loop again to re-check
                        // scope.isActive.
                        true
                    } else if (received == -2) {
                        // The receive endpoint is closed; stop the loop.
                        false
                    } else if (isKeepaliveFrame(buffer)) {
                        // The receive buffer is reused by the next receive, so only a copy trimmed
                        // to the received length may be handed on.
                        onKeepalive(buffer.copyOf(received))
                        true
                    } else {
                        // Counted, but still offered to the jitter buffer. That way a return to
                        // listening within HEAD_GRACE_MILLIS can keep these frames.
                        if (!listening && !draining) droppedNotListening++.also { publishStats() }
                        handleDatagram(buffer.copyOf(received))
                        true
                    }
                }
            ) Unit
        } finally {
            // Both paths end here: socket closed or scope cancelled.
            player.cancel()
            close()
        }
    }

    private fun handleDatagram(datagram: ByteArray) {
        if (!gate.tryBeginUse()) return
        try {
            handleDatagramInsideGate(datagram)
        } finally {
            gate.endUse()
        }
    }

    private fun handleDatagramInsideGate(datagram: ByteArray) {
        val packet = try {
            parseRtpPacket(datagram)
        } catch (e: InvalidRtpPacketException) {
            malformedPackets++
            return
        }
        // Opus payload type
        if (packet.payloadType != PAYLOAD_TYPE_OPUS) {
            unsupportedPayloadPackets++
            return
        }
        val now = clock()
        // A restarted talkspurt must not inherit decoder state, jitter history or concealment
        // source from the previous stream.
        val bufferReset = synchronized(bufferLock) {
            jitterBuffer.offer(packet) == JitterBufferResult.TalkspurtRestarted
        }
        if (bufferReset) {
            synchronized(decodeLock) {
                decoder?.flush()
                playback.pause()
                jitterEstimator.resetStream()
                lastGoodPcm = null
                lastConcealedPcm = null
            }
        }
        val jitterSlots = jitterEstimator.observe(
            arrivalMillis = now,
            rtpTimestamp = packet.timestamp,
            clockRateHz = AudioWireFormat.OPUS.rtpClockRateHz,
        )
        lastArrivalAt = now
        // Live retargeting is bounded by [JitterBufferPolicy.step]; the shrink counter
        // restarts whenever the cushion shrinks.
        packetsSinceShrink++
        synchronized(bufferLock) {
            val currentDepth = jitterBuffer.targetDepth
            val proposedDepth = JitterBufferPolicy.targetDepth(jitterSlots)
            val stepped = JitterBufferPolicy.step(currentDepth, proposedDepth, packetsSinceShrink)
            // The counter restarts only when the target actually shrinks, so step sees how many
            // packets have arrived since the last shrink.
            if (stepped < currentDepth) packetsSinceShrink = 0
            jitterBuffer.retarget(stepped)
            cushionTrace.observe(
                jitterMillis = jitterSlots,
                depthBefore = currentDepth,
                depthAfter = jitterBuffer.targetDepth,
            )
        }
        publishStats()
    }

    /**
     * Bins what is left of the tail after the floor was released and ends the
     * talkspurt: decoder, playback and jitter estimate are reset.
     */
    private fun finishTailDrain() {
        drainingUntilMillis = 0L
        // Tail idle time counts from the later of the last arrival and the start of listening. For
        // example, listening since 1000, last arrival 1200 and now 1500 gives 300 ms.
        val tailMillis = clock() - maxOf(lastArrivalAt, listeningSinceMillis)
        val binnedFrames = synchronized(bufferLock) {
            val frames = jitterBuffer.size
            discardedOnFloorClear += frames
            jitterBuffer.reset()
            frames
        }
        SessionTrace.record(
            SessionTrace.Area.AUDIO,
            "talkspurt #$talkspurtsObserved: binned $binnedFrames frames, " +
                "tail idle $tailMillis ms, jitter mean/peak " +
                "${"%.1f".format(jitterEstimator.jitterMillis)}/" +
                "${"%.1f".format(cushionTrace.peakJitterMillis)} ms",
        )
        decoder?.flush()
        playback.pause()
        jitterEstimator.resetStream()
        lastGoodPcm = null
        lastConcealedPcm = null
        onStatus(ReceiveState.Silent)
        publishStats()
    }

    private suspend fun playLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            val arrivalGap = clock() - lastArrivalAt
            // The tail drain ends on whichever comes first: an empty buffer or the deadline.
            if (draining && (
                    (synchronized(bufferLock) { jitterBuffer.size == 0 }) ||
                        clock() >= drainingUntilMillis
                    )
            ) {
                // Once the gate is closed, close() has already reset the buffer and released the
                // decoder and playback, so the drain is skipped.
                if (gate.tryBeginUse()) {
                    try {
                        finishTailDrain()
                    } finally {
                        gate.endUse()
                    }
                }
            }
            val playReady = synchronized(bufferLock) {
                if (draining) {
                    // Play out what is left of the released talkspurt.
                    jitterBuffer.drainOne()?.let { it to jitterBuffer.missingBeforeLast }
                } else if (listening) {
                    val packet = jitterBuffer.poll()
                        // Once nothing has arrived for a while, release buffered frames
                        // without waiting for the next in-order packet.
                        ?: if (arrivalGap >= TAIL_DRAIN_MILLIS) jitterBuffer.drainOne() else null
                    // missingBeforeLast is read under the same lock as the poll, so it describes
                    // this packet.
                    packet?.let { it to jitterBuffer.missingBeforeLast }
                } else null
            }
            if (playReady == null) {
                delay(IDLE_POLL_MILLIS)
                continue
            }
            val started = clock()
            if (gate.tryBeginUse()) {
                try {
                    synchronized(decodeLock) { playOne(playReady.first, playReady.second) }
                } finally {
                    gate.endUse()
                }
            }
            playoutBusyMillis += clock() - started
            publishStats()
        }
    }

    private fun playOne(packet: RtpPacket, missingBefore: Int) {
        // The decoder is created on first use. If the factory fails, Failed is reported, the frame
        // is dropped and the next frame tries again.
        val activeDecoder = decoder ?: obtainDecoder() ?: return
        // If playback cannot start, Failed is reported for this frame and nothing is decoded.
        if (!playback.start()) {
            onStatus(ReceiveState.Failed(uiText(R.string.audio_error_playback_unavailable)))
            return
        }

        val missingBlocks = missingBefore
        // Opus in-band FEC in this packet's payload carries the preceding frame. It is tried only
        // when a gap precedes the packet, and empty output counts as no recovery.
        var recovered = if (missingBlocks > 0) {
            activeDecoder.decodeFec(packet.payload).takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // When FEC recovers a frame it stands in for the last missing frame before this packet, so
        // one fewer gap frame is concealed. For example, missingBefore = 3 with FEC gives 2
        // concealed frames, then the recovered frame, then this packet's frame.
        val concealedBeforeFec = if (recovered != null) missingBlocks - 1 else missingBlocks
        concealMissing(concealedBeforeFec)
        if (recovered != null) {
            fecRecoveredFrames++
            lastGoodPcm = recovered.toPcmSamples()
            lastConcealedPcm = null
            playback.write(recovered)
        }

        val started = clock()
        val bytes = activeDecoder.decode(packet.payload)
        decodeBusyMillis += clock() - started
        decodedFrames++
        if (bytes.isEmpty()) return

        val pcm = bytes.toPcmSamples()
        val smoothed = PacketLossConcealment.recover(
            recovered = pcm,
            lastConcealed = lastConcealedPcm,
            sampleRateHz = OPUS_DECODE_SAMPLE_RATE_HZ,
        )
        lastGoodPcm = smoothed
        lastConcealedPcm = null
        playedFrames++
        playback.write(if (smoothed === pcm) bytes else smoothed.toPcmBytes())
        // Playing is reported once per listening period; setListening clears the flag.
        if (!reportedPlaying) {
            reportedPlaying = true
            onStatus(ReceiveState.Playing)
        }
    }

    /**
     * Plays concealment frames synthesized from the last good PCM for lost frames,
     * at most five per gap.
     */
    private fun concealMissing(missing: Int) {
        if (missing <= 0) return
        // Before the first good frame there is no source to conceal from, so gaps pass silently.
        val source = lastGoodPcm ?: return
        // For example, 8 missing frames give 5 concealment frames; the other 3 are not filled.
        val bursts = minOf(missing, 5)
        repeat(bursts) { index ->
            val concealed = PacketLossConcealment.conceal(
                previous = source,
                consecutiveIndex = index,
                sampleRateHz = OPUS_DECODE_SAMPLE_RATE_HZ,
                startPhase = lastConcealedPcm?.nextPhase ?: 0,
            )
            playback.write(concealed.samples.toPcmBytes())
            lastConcealedPcm = concealed
            concealedFrames++
        }
    }

    /** Refreshes [stats] with a snapshot of the current counters. */
    private fun publishStats() {
        stats = ReceiveDiagnostics(
            lostFrames = jitterBuffer.lostFrames,
            concealedFrames = concealedFrames,
            lateDropped = jitterBuffer.lateDropped,
            duplicateDropped = jitterBuffer.duplicateDropped,
            overflowDropped = jitterBuffer.overflowDropped,
            malformedPackets = malformedPackets,
            unsupportedPayloadPackets = unsupportedPayloadPackets,
            droppedNotListening = droppedNotListening,
            discardedOnFloorClear = discardedOnFloorClear,
            talkspurtsObserved = talkspurtsObserved,
            jitterMillis = jitterEstimator.jitterMillis,
            bufferDepthFrames = jitterBuffer.targetDepth,
            peakJitterMillis = cushionTrace.peakJitterMillis,
            peakDepthFrames = cushionTrace.peakDepthFrames,
            cushionArrivals = cushionTrace.arrivals,
            cushionArrivalsAboveFloor = cushionTrace.arrivalsAboveFloor,
            cushionGrowthEvents = cushionTrace.growthEvents,
            largestCushionGrowthFrames = cushionTrace.largestGrowthFrames,
            bufferHeldFrames = jitterBuffer.size,
            playedFrames = playedFrames,
            playoutBusyMillis = playoutBusyMillis,
            decodeBusyMillis = decodeBusyMillis,
            decodedFrames = decodedFrames,
            playoutBufferMillis = playback.bufferMillis,
            playoutUnderruns = playback.underrunCount,
            playoutGrowths = playback.bufferGrowths,
            lastUnderrunAtMillis = playback.lastUnderrunAtMillis,
            playoutSettled = playback.bufferSettled,
            playoutClamped = playback.bufferClamped,
            engine = playback.engineLabel,
            playoutDetail = playback.playoutDetail,
            fecRecoveredFrames = fecRecoveredFrames,
        )
    }

    private fun obtainDecoder(): AudioDecoder? {
        val (activeDecoder, reason) = decoderFactory()
        if (activeDecoder == null) {
            onStatus(
                ReceiveState.Failed(
                    uiText(R.string.audio_error_decoder_unavailable, reason.orEmpty()),
                ),
            )
            return null
        }
        decoder = activeDecoder
        return activeDecoder
    }

    /** Latest diagnostics snapshot; volatile so other threads can read it. */
    @Volatile
    var stats: ReceiveDiagnostics = ReceiveDiagnostics()
        private set

    /** Admits datagram handling, listening changes and playback until [close]. */
    private val gate = ReleaseGate()

    fun close() {
        // The release steps run only when gate.close() returns true.
        if (!gate.close()) return
        listening = false
        // Reset under the lock because playLoop may be polling the buffer.
        synchronized(bufferLock) { jitterBuffer.reset() }
        decoder?.release()
        decoder = null
        playback.release()
    }

    private companion object {
        /**
         * Sized to a standard Ethernet MTU.
         */
        const val MAX_DATAGRAM_BYTES = 1500
        const val IDLE_POLL_MILLIS = 5L

        /** How long since the last packet before buffered audio is allowed to play out
         *  even without the next sequence arriving yet (see [playLoop]). */
        const val TAIL_DRAIN_MILLIS = 60L

        /** Buffered frames survive a return to listening only if the last packet
         *  arrived within this window (see [setListening]). */
        const val HEAD_GRACE_MILLIS = 128L

        /** Upper bound on the tail drain after listening stops. */
        const val TAIL_GRACE_MILLIS = 528L

        /** How long [MediaSocket.receive] waits for a datagram before returning -1
         *  and letting the receive loop re-check cancellation. */
        const val RECEIVE_TIMEOUT_MILLIS = 500
    }
}
