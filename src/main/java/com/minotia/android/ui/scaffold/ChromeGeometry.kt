package com.minotia.android.ui.scaffold

import androidx.compose.ui.AbsoluteAlignment

internal object ChromeGeometry {
    /** Emergency control size. */
    const val EMERGENCY_CONTROL_DP = 64

    /** Identity band height. */
    const val IDENTITY_BAND_DP = 64

    /** Alignment of the identity text. */
    val IDENTITY_TEXT_SLOT = AbsoluteAlignment.CenterRight

    /** Nav bar height. */
    const val NAV_BAR_DP = 64

    // === Giant PTT button ===

    /** Giant PTT button height in its comms face. */
    const val PTT_COMMS_DP = 184
    const val PTT_OUTLINE_DP = 3
    const val PTT_RING_DP = 5

    /** PTT dock height while composing. */
    const val PTT_COMPOSING_DP = 56

    // === Area row & status line ===

    /** The mini dock radio: 64dp, as tall as the identity band. */
    const val MINI_RADIO_DP = 64

    /** Area row: a fixed 88dp band. */
    const val AREA_ROW_DP = 88

    /** Status line height. */
    const val STATUS_LINE_DP = 44

    /** Status line height in the emergency state. */
    const val STATUS_LINE_EMERGENCY_DP = 56

    // === Emergency corner ===

    /** The emergency control is anchored top-left. */
    val EMERGENCY_CORNER = AbsoluteAlignment.TopLeft

    /** Giant PTT on the user's root area, mini radio off the root area, nothing otherwise. */
    fun dockFace(area: Area, face: UiFace): DockFace = when {
        // This check runs first, so every face gets the mini radio off its root area.
        area != NavFace.rootArea(face) -> DockFace.MINI_RADIO
        // On its root area, only the user face gets the giant PTT; other faces get no dock.
        face == UiFace.USER -> DockFace.GIANT_PTT
        else -> DockFace.NONE
    }

    /** Dock height in dp; while composing, either radio shrinks to the composing height. */
    fun dockHeightDp(area: Area, face: UiFace, composing: Boolean): Int =
        when (dockFace(area, face)) {
            DockFace.NONE -> 0
            // For example, the giant PTT is 184dp, or 56dp while composing.
            DockFace.GIANT_PTT -> if (composing) PTT_COMPOSING_DP else PTT_COMMS_DP
            // The mini radio is 64dp, or 56dp while composing, so composing height is the same for
            // both radios.
            DockFace.MINI_RADIO -> if (composing) PTT_COMPOSING_DP else MINI_RADIO_DP
        }

    /** Emergency lines are taller than floor and location lines. */
    fun statusLineHeightDp(claim: StatusLineClaim): Int = when (claim) {
        is StatusLineClaim.Emergency -> STATUS_LINE_EMERGENCY_DP
        is StatusLineClaim.Floor, is StatusLineClaim.Location -> STATUS_LINE_DP
    }
}
