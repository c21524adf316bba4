package com.minotia.android.ui.theme

/**
 * Touch-target and text-size minimums.
 *
 *  - **56 dp** floor for interactive controls.
 *  - The PTT button uses the larger 112 dp target.
 *  - **16 sp** floor for body text, **13 sp** is the lowest for any text.
 */
object TouchTarget {
    /** Minimum interactive target. */
    const val MIN_DP = 56

    /** The PTT button. */
    const val PTT_DP = 112

    /** Body / primary text floor. */
    const val MIN_BODY_TEXT_SP = 16

    /** Lowest permitted text size anywhere. */
    const val MIN_ANY_TEXT_SP = 13

    /** Primary / prominent-control height. */
    const val PRIMARY_DP = 64
}
