package com.minotia.android.data.network

import com.minotia.android.data.audio.ReceiveDiagnostics

/**
 * Turns a pair of [ReceiveDiagnostics] snapshots — taken at the start and end of a window — into the
 * fractions a [ReceiverReportBlock] carries.
 *
 * ### Why two loss numbers
 *
 * The window loses two kinds of packet, and they mean different things:
 *
 * - **Network loss** — lost frames less those dropped late on the device: packets that did not
 *   reach the device in time to be judged at all.
 * - **Device loss** — what the player dropped late, underran, overflowed or discarded at a floor
 *   clear. Device-local, and reported apart so it is not mistaken for network loss.
 *
 * All fractions are in tenths of a percent of the packets the window expected (played + lost).
 */
object ReceiverReportWindow {
    /** Upper bound of a fraction in tenths of a percent. */
    const val TENTHS_MAX = 1000

    /** Default floor on *how many packets* a window must hold before it is reportable. */
    const val MIN_SAMPLE_PACKETS = 50

    /**
     * Convenience overload for callers that only care whether a report is warranted;
     * [ReceiverReportPacing] uses [measure] directly so it can say *why* a window was withheld.
     */
    fun between(
        previous: ReceiveDiagnostics,
        current: ReceiveDiagnostics,
        windowMillis: Long,
    ): ReceiverReportBlock? = measure(previous, current, windowMillis).block

    fun measure(
        previous: ReceiveDiagnostics,
        current: ReceiveDiagnostics,
        windowMillis: Long,
    ): WindowMeasurement {
        // A counter lower than at the window start yields 0, never a negative count.
        fun delta(now: Int, then: Int): Int = (now - then).coerceAtLeast(0)

        val played = delta(current.playedFrames, previous.playedFrames)
        val gapped = delta(current.lostFrames, previous.lostFrames)
        val lateDeviceLoss = delta(current.lateDropped, previous.lateDropped)
        val underrun = delta(current.playoutUnderruns, previous.playoutUnderruns)
        // Overflow drops count as device loss.
        val overflow = delta(current.overflowDropped, previous.overflowDropped)
        // Discards at a floor clear are device-local, like the drops above.
        val discardedAtClear = delta(
            current.discardedOnFloorClear,
            previous.discardedOnFloorClear,
        )
        // Concealed frames are judged against the same expected count as the losses.
        val concealed = delta(current.concealedFrames, previous.concealedFrames)
        // For example, 180 played and 20 lost gives 200 expected.
        val expected = played + gapped

        // Nothing played or lost: nothing to judge.
        if (expected == 0) return WindowMeasurement(0, null)

        // With 20 lost and 5 of them late-dropped, network loss is 15. If late drops exceed lost
        // frames, this is floored at 0.
        val netLost = (gapped - lateDeviceLoss).coerceAtLeast(0)
        // Rounds to the nearest second and clamps to 0..255: 2499 ms gives 2 and 2500 ms gives 3.
        val windowSeconds = ((windowMillis + 500L) / 1000L).toInt().coerceIn(0, 255)

        val block = ReceiverReportBlock(
            windowSeconds = windowSeconds,
            networkLossTenths = tenths(netLost, expected),
            deviceLossTenths = tenths(
                lateDeviceLoss + underrun + overflow + discardedAtClear,
                expected,
            ),
            concealedTenths = tenths(concealed, expected),
        )
        return WindowMeasurement(expected, block)
    }

    /**
     * The multiply is done in Long so that count * 1000 cannot overflow Int; 15 of 200 gives 75
     * (7.5%). The summed device losses can exceed expected, and are capped at [TENTHS_MAX].
     */
    private fun tenths(count: Int, expected: Int): Int =
        if (expected <= 0) 0 else (count * 1000L / expected).toInt().coerceIn(0, TENTHS_MAX)
}
