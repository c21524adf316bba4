package com.minotia.android.data.model

/**
 * The PTT button's hold-to-talk state machine.
 *
 * Holding the button asks for the floor; letting go gives it back. Callers report a press through
 * [press] and a release through [release].
 *
 * A [PttHoldAction.REQUEST_FLOOR] from [press] is followed by at most one
 * [PttHoldAction.RELEASE_FLOOR] from [release]/[abandon], so the two never interleave.
 *
 * The floor requests themselves go out from the supplied closures.
 */
class PttHold(
    private val onRequestFloor: () -> Unit,
    private val onReleaseFloor: () -> Unit,
) {
    /** Whether we currently hold the floor and should be transmitting. */
    var holding: Boolean = false
        private set

    /**
     * The button was pressed.
     *
     * Asks the floor only when this is a fresh press in a state that admits one; a second press
     * while already holding, or a press the state won't accept, is ignored rather than re-requested.
     */
    fun press(state: PttButtonState): PttHoldAction {
        if (holding) return PttHoldAction.IGNORE
        if (!state.acceptsPress()) return PttHoldAction.IGNORE
        // Set before onRequestFloor runs, so a press reached from inside that closure sees holding
        // and returns IGNORE instead of requesting twice.
        holding = true
        onRequestFloor()
        return PttHoldAction.REQUEST_FLOOR
    }

    /** The button was released. */
    fun release(): PttHoldAction = stop()

    /**
     * Stop holding without the user letting go. The floor is given back just as on a release.
     */
    fun abandon(): PttHoldAction = stop()

    private fun stop(): PttHoldAction {
        if (!holding) return PttHoldAction.IGNORE
        // Cleared before onReleaseFloor runs, so a release or abandon reached from inside that
        // closure returns IGNORE and the floor is given back only once.
        holding = false
        onReleaseFloor()
        return PttHoldAction.RELEASE_FLOOR
    }
}
