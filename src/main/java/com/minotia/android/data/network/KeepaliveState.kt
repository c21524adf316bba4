package com.minotia.android.data.network

const val KEEPALIVE_CHALLENGE_REPLY_MILLIS = 250L

/** The keepalive interval assumed until one has been measured. */
const val KEEPALIVE_INTERVAL_MILLIS_NOT_YET_MEASURED = 15_000L

/** The number of unanswered keepalives, in a multiple of the interval, after which a relay is presumed gone. */
const val KEEPALIVE_MISSES_BEFORE_SILENT = 3

/**
 * Keepalive protocol state. It owns no socket; it is fed verified frames and
 * records what was sent, so it can be exercised with no radio and no clock.
 */
class KeepaliveState(
    private val maxOutstanding: Int = DEFAULT_MAX_OUTSTANDING,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /** Sent keepalives remembered so their acknowledgements can be correlated. */
    private val outstanding = ArrayDeque<Sent>()

    /** Challenge to echo in the next keepalive, or [KEEPALIVE_NO_NONCE] if none is held. */
    var nonce: ByteArray = KEEPALIVE_NO_NONCE
        private set

    /** An acknowledgement has answered a keepalive that echoed a challenge. */
    var reachable = false
        private set

    /** An acknowledgement has been received at all. */
    var acknowledged = false
        private set

    var sent = 0
        private set

    var accepted = 0
        private set

    var rejectedTag = 0
        private set

    /** Acknowledgements that authenticated but echoed no keepalive still remembered. */
    var rejectedCounter = 0
        private set

    /** Time, per [nowMillis], of the most recent accepted acknowledgement. */
    var lastAcceptedAtMillis = 0L
        private set

    /** Round trip of the most recent accepted acknowledgement, in milliseconds. */
    var lastRttMillis: Long? = null
        private set

    var peakRttMillis: Long? = null
        private set

    private var rttSamples = 0

    private var rttTotalMillis = 0L

    /**
     * An accepted acknowledgement whose nonce is all zero bytes leaves no challenge held.
     */
    val hasChallenge: Boolean get() = !nonce.contentEquals(KEEPALIVE_NO_NONCE)

    /** Remember a sent keepalive's counter so its ACK can be correlated. */
    fun recordSent(counter: Long, echoedChallenge: Boolean = false) {
        outstanding.addLast(Sent(counter, echoedChallenge, nowMillis()))
        // The oldest entries are dropped first. With the default of 4, an ACK for the fifth most
        // recent keepalive counts as rejectedCounter.
        while (outstanding.size > maxOutstanding) outstanding.removeFirst()
        sent += 1
    }

    /**
     * Apply a received frame. Only an ACK changes state.
     *
     * The tag is checked before the counter, and the counter before any field
     * is trusted: a rejected frame must touch no application state.
     *
     * @return true only when the frame was accepted.
     */
    fun onFrameReceived(frame: KeepaliveFrame, key: ByteArray): Boolean {
        // Non-ACK frames are ignored without touching any counter.
        if (!frame.isAck) return false
        if (!verifyKeepalive(frame, key)) {
            rejectedTag += 1
            return false
        }

        // If counters repeat, only the first remembered entry matches.
        val match = outstanding.find { it.counter == frame.counter }
        if (match == null) {
            // Valid under the key but echoes no keepalive remembered: a replay,
            // or an answer to a frame already forgotten.
            rejectedCounter += 1
            return false
        }
        // Removing the match means a second copy of the same ACK is counted as rejectedCounter.
        outstanding.remove(match)

        (nowMillis() - match.sentAtMillis).takeIf { it >= 0 }?.let { rtt ->
            lastRttMillis = rtt
            peakRttMillis = maxOf(peakRttMillis ?: rtt, rtt)
            rttSamples += 1
            rttTotalMillis += rtt
        }

        // The acknowledgement's own nonce becomes the next challenge.
        nonce = frame.nonce.copyOf()
        acknowledged = true
        accepted += 1
        // 0 also means "never", so silentForMillis treats an ACK accepted at clock time 0 as no
        // ACK at all.
        lastAcceptedAtMillis = nowMillis()

        // This relies on the echoedChallenge flag the caller passed to recordSent for that
        // counter.
        if (match.echoedChallenge) reachable = true

        return true
    }

    /**
     * Millis of silence since the last accepted acknowledgement, or `null`
     * before any has arrived — a device that has never heard the relay has
     * nothing to have gone silent from.
     */
    fun silentForMillis(): Long? =
        if (lastAcceptedAtMillis == 0L) null else nowMillis() - lastAcceptedAtMillis

    /** Forget all session state. */
    fun reset() {
        outstanding.clear()
        nonce = KEEPALIVE_NO_NONCE
        reachable = false
        acknowledged = false
        sent = 0
        accepted = 0
        rejectedTag = 0
        rejectedCounter = 0
        lastAcceptedAtMillis = 0L
        lastRttMillis = null
        peakRttMillis = null
        rttSamples = 0
        rttTotalMillis = 0L
    }

    /** One line for the session log. States the weakest true claim. */
    fun getSummary(): String = buildString {
        append(
            when {
                reachable -> "reachable (address adopted)"
                acknowledged -> "acknowledged, address not yet adopted"
                else -> "NOT yet confirmed reachable"
            },
        )
        append("; sent=").append(sent)
        append(" accepted=").append(accepted)
        if (rejectedTag > 0) append(" rejected_tag=").append(rejectedTag)
        if (rejectedCounter > 0) append(" rejected_counter=").append(rejectedCounter)
        append(if (hasChallenge) " challenge=held" else " challenge=none")
        lastRttMillis?.let { last ->
            append(" relay_rtt_ms=").append(last)
            // The mean uses integer division, so samples of 101 and 102 ms report 101.
            meanRttMillis?.let { append("/mean ").append(it) }
            peakRttMillis?.let { append("/peak ").append(it) }
        } ?: append(" relay_rtt_ms=(no ACK yet)")
    }

    /** Mean relay RTT across every accepted acknowledgement this session. */
    val meanRttMillis: Long?
        get() = if (rttSamples == 0) null else rttTotalMillis / rttSamples

    private data class Sent(val counter: Long, val echoedChallenge: Boolean, val sentAtMillis: Long)

    companion object {
        /** Number of sent keepalives remembered for correlation by default. */
        const val DEFAULT_MAX_OUTSTANDING = 4
    }
}

/**
 * Whether the relay has ceased answering.
 *
 * [lastAckAgeMillis] is the silence already measured (see `silentForMillis`),
 * `null` before any ACK has been heard. A device that has never heard the relay
 * is never reported as having gone silent.
 */
fun relayGoneSilent(
    lastAckAgeMillis: Long?,
    intervalMillis: Long,
    missesAllowed: Int = KEEPALIVE_MISSES_BEFORE_SILENT,
): Boolean = lastAckAgeMillis != null && lastAckAgeMillis > intervalMillis * missesAllowed
