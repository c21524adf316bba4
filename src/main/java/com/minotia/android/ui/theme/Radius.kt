package com.minotia.android.ui.theme

/**
 * Corner radii.
 */
object Radius {
    /** A tight corner. */
    const val SM = 4

    /** The standard corner. */
    const val MD = 8

    /** A large corner. */
    const val LG = 12

    /** Fully rounded pills. */
    const val PILL = 999
}
