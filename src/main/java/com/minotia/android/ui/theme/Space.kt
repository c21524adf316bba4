package com.minotia.android.ui.theme

/**
 * Spacing values. Use these instead of literal numbers.
 */
object Space {
    /** A tight gap. */
    const val XS = 4

    /** A small gap. */
    const val SM = 8

    /** A medium gap. */
    const val MD = 12

    /** A large gap. */
    const val LG = 16

    /** An extra-large gap. */
    const val XL = 24

    /** A larger gap. */
    const val XXL = 32

    /** The largest gap. */
    const val HUGE = 48
}
