package com.minotia.android.data.audio

import com.minotia.android.data.network.RtpPacket

/**
 * Reorders an incoming RTP stream by sequence number and smooths arrival jitter.
 *
 * * it releases frames in sequence order, never by arrival order;
 * * it holds back until [targetDepth] frames are buffered, then releases one per [poll];
 * * a frame that no longer fits into the released sequence is dropped, not played out of
 *   place, because a short gap is less disturbing than a replayed sample;
 * * capacity is bounded, so a stalled consumer cannot grow it without limit.
 *
 * A change of SSRC, or a packet carrying the marker bit, starts a new talkspurt: everything
 * buffered so far is dropped and playout position is forgotten.
 *
 * @param targetDepth frames to accumulate before playout starts.
 * @param capacity hard bound on buffered frames.
 */
class JitterBuffer(
    targetDepth: Int = DEFAULT_TARGET_DEPTH,
    private val capacity: Int = DEFAULT_CAPACITY,
) {

    /**
     * Buffered frames never exceed capacity, so a capacity below targetDepth would leave poll
     * returning null forever.
     */
    init {
        require(targetDepth >= 1) { "targetDepth must be at least 1, was $targetDepth" }
        require(capacity >= targetDepth) {
            "capacity ($capacity) must not be below targetDepth ($targetDepth)"
        }
    }

    var targetDepth: Int = targetDepth
        private set

    /** Frames parked out of order, waiting their turn. Keyed by sequence number. */
    private val buffered = LinkedHashMap<Int, RtpPacket>()

    /** The last sequence number handed to the decoder, or null before playout has started. */
    private var lastReleasedSequence: Int? = null

    /** The SSRC of the talkspurt currently being buffered, if any. */
    private var currentSsrc: Long? = null

    /** Packets rejected because they were already released (too late to play). */
    var lateDropped = 0
        private set

    /** Packets rejected because a packet with the same sequence number was already buffered. */
    var duplicateDropped = 0
        private set

    /** Packets rejected because the buffer was full. */
    var overflowDropped = 0
        private set

    /** Total frames missing from the sequence at the points where frames were released. */
    var lostFrames = 0
        private set

    val size: Int get() = buffered.size

    /**
     * Accept a packet. Returns what happened to it.
     */
    fun offer(packet: RtpPacket): JitterBufferResult {
        val last = lastReleasedSequence
        // This is checked before any reset. A distance of 0 or less means the last released
        // sequence or an older one, wrap included: with last at 5, packet 65534 has distance -7.
        val alreadyReleased = last != null && packet.sequenceNumber.sequenceDistance(last) <= 0
        val duplicate = packet.sequenceNumber in buffered

        // A different SSRC means a new stream, so drop whatever the previous one left behind.
        if (currentSsrc != null && packet.ssrc != currentSsrc) {
            // reset clears currentSsrc, so it has to be set again here for the new stream.
            reset()
            currentSsrc = packet.ssrc
            buffered[packet.sequenceNumber] = packet
            return JitterBufferResult.TalkspurtRestarted
        }

        // A new talkspurt begins when the marker bit is set. Drop any state left over from
        // the previous one so its sequence numbers do not shadow the new stream.
        if (packet.marker && !alreadyReleased && !duplicate) {
            // A late or duplicate packet with the marker bit falls through to the checks below, so
            // a repeated first packet cannot wipe a talkspurt already playing.
            reset()
            currentSsrc = packet.ssrc
            buffered[packet.sequenceNumber] = packet
            return JitterBufferResult.TalkspurtRestarted
        }

        // The very first packet also reaches this line, which is how currentSsrc first gets set.
        currentSsrc = packet.ssrc

        return when {
            alreadyReleased -> {
                lateDropped++
                JitterBufferResult.TooLate
            }
            duplicate -> {
                duplicateDropped++
                JitterBufferResult.Duplicate
            }
            // The incoming packet is still stored and reported as Buffered. Only the evicted
            // oldest frame counts toward overflowDropped.
            buffered.size >= capacity -> {
                // Full: drop the oldest to make room.
                oldestSequence()?.let { buffered.remove(it) }
                overflowDropped++
                buffered[packet.sequenceNumber] = packet
                JitterBufferResult.Buffered
            }
            else -> {
                buffered[packet.sequenceNumber] = packet
                JitterBufferResult.Buffered
            }
        }
    }

    /**
     * Release the next frame for decoding, or null while the buffer is still filling or
     * empty. Call once per playout interval (20 ms for AMR).
     */
    fun poll(): RtpPacket? {
        // This check runs on every call, not only at start, so targetDepth - 1 frames stay parked
        // in steady state. drainOne releases them.
        if (buffered.size < targetDepth) return null
        val sequence = oldestSequence() ?: return null
        val packet = buffered.remove(sequence) ?: return null
        val last = lastReleasedSequence
        if (last != null) {
            // A gap is tolerated; the count is kept for reporting rather than treated as a fault.
            missingBeforeLast = (sequence.sequenceDistance(last) - 1).coerceAtLeast(0)
            lostFrames += missingBeforeLast
        } else {
            missingBeforeLast = 0
        }
        lastReleasedSequence = sequence
        return packet
    }

    /** Frames skipped immediately before the most recently released one. */
    var missingBeforeLast = 0
        private set

    /**
     * Change how many frames are held back before playout starts, kept within 1..capacity.
     *
     * This never forces anything out. Frames already accumulated are released one per [poll].
     */
    fun retarget(depth: Int) {
        // Capping at capacity keeps the rule from init, so poll can still fire. A lower depth
        // takes effect at the next poll.
        targetDepth = depth.coerceIn(1, capacity)
    }

    /**
     * Release whatever has accumulated, smallest sequence first, without the [targetDepth]
     * hold-back that [poll] applies.
     */
    fun drainOne(): RtpPacket? {
        val sequence = oldestSequence() ?: return null
        val packet = buffered.remove(sequence) ?: return null
        val last = lastReleasedSequence
        if (last != null) {
            // Uses the same loss accounting as poll, so gaps found while draining still add to
            // lostFrames.
            missingBeforeLast = (sequence.sequenceDistance(last) - 1).coerceAtLeast(0)
            lostFrames += missingBeforeLast
        } else {
            missingBeforeLast = 0
        }
        lastReleasedSequence = sequence
        return packet
    }

    /**
     * Drop everything and forget playout position, so a fresh stream starts from its own
     * sequence. Called when a new talkspurt starts.
     */
    fun reset() {
        // The drop and loss counters are left alone, so they keep totals across talkspurts.
        buffered.clear()
        lastReleasedSequence = null
        currentSsrc = null
        missingBeforeLast = 0
    }

    /**
     * Oldest buffered sequence in modular order. A plain minimum is wrong near the 16-bit
     * wrap: 65535 is older than 0, yet it is the larger number, so sort by trailing distance.
     */
    private fun oldestSequence(): Int? =
        buffered.keys.minWithOrNull { a, b -> if (a.sequenceDistance(b) < 0) -1 else 1 }

    /**
     * The defaults pass the init checks: 3 is at least 1, and 30 is at least 3.
     */
    companion object {
        /** Default playout depth in frames. With 20 ms AMR frames this is 60 ms. */
        const val DEFAULT_TARGET_DEPTH = 3

        /** Default hard bound: roughly 600 ms of 20 ms frames. */
        const val DEFAULT_CAPACITY = 30
    }
}

/**
 * Signed distance (this - other) between two 16-bit RTP sequence numbers, so it stays correct
 * across the wrap.
 */
fun Int.sequenceDistance(other: Int): Int =
    ((((this - other) and 0xFFFF) + 32768) and 0xFFFF) - 32768
