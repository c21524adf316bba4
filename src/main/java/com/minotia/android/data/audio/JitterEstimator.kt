package com.minotia.android.data.audio

/**
 * Estimates arrival jitter the way RFC 3550 section 6.4.1 defines it.
 *
 * For two packets i and j the interarrival difference is
 *
 *   D(i, j) = (Rj - Ri) - (Sj - Si)
 *
 * where Rj - Ri is the difference measured in *arrival* time and Sj - Si the same in RTP
 * *timestamp* units. In words: how much the arrival spacing deviates from the sending spacing.
 * The interarrival jitter is the exponentially smoothed magnitude of that deviation,
 *
 *   J = J + (|D| - J) / 16
 *
 * The absolute clock offset between sender and receiver cancels out of D, so it does not bias
 * the estimate.
 */
class JitterEstimator(private val gainDivisor: Int = RFC3550_GAIN_DIVISOR) {

    /** Current smoothed jitter, in milliseconds. Starts at zero. */
    var jitterMillis: Double = 0.0
        private set

    /** How many interarrival samples have been folded in. */
    var samples: Int = 0
        private set

    private var lastArrivalMillis: Long? = null
    private var lastRtpTimestamp: Long? = null

    /**
     * Fold in one packet and return the current estimate.
     *
     * @param arrivalMillis wall-clock time the packet reached the application.
     * @param rtpTimestamp the packet's RTP timestamp.
     * @param clockRateHz the media clock, e.g. 8000 for AMR.
     */
    fun observe(arrivalMillis: Long, rtpTimestamp: Long, clockRateHz: Int): Double {
        val previousArrival = lastArrivalMillis
        val previousRtp = lastRtpTimestamp
        // The baseline is stored before the early return, so a skipped packet still anchors the
        // next comparison.
        lastArrivalMillis = arrivalMillis
        lastRtpTimestamp = rtpTimestamp

        // Without a previous packet there is nothing to compare, so keep the value.
        if (previousArrival == null || previousRtp == null || clockRateHz <= 0) {
            return jitterMillis
        }

        // Sending spacing converted from RTP units to milliseconds.
        val send = (rtpTimestamp timestampDistance previousRtp) * 1000.0 / clockRateHz
        val difference = kotlin.math.abs(arrivalMillis - previousArrival - send)

        jitterMillis += (difference - jitterMillis) / gainDivisor
        samples++
        return jitterMillis
    }

    /** Forget the last arrival, e.g. when a new talkspurt starts after a long silence. */
    fun resetStream() {
        // The smoothed jitter and the sample count are kept; only the comparison baseline is
        // dropped.
        lastArrivalMillis = null
        lastRtpTimestamp = null
    }

    companion object {
        /** RFC 3550 section 6.4.1: gain 1/16. */
        const val RFC3550_GAIN_DIVISOR = 16
    }
}
