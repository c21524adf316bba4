package com.minotia.android.ui.theme

/**
 * The safety-coded state colours. They are fixed values rather than
 * derived from the accent, and the day palette's idle colour is kept
 * apart from them (see [deriveDayPalette]).
 */
object SafetyColors {
    /** TX: transmitting. */
    const val TRANSMITTING = 0x2B88C7L

    /** RX: receiving, someone else is talking. */
    const val RECEIVING = 0x3CA683L

    /** Emergency. */
    const val EMERGENCY = 0xC0392BL

    /** Ink for labels on the transmitting fill. */
    const val ON_TRANSMITTING = 0x000000L

    /** Ink for labels on the receiving fill. */
    const val ON_RECEIVING = 0x000000L

    /** Label over the emergency fill. */
    const val ON_EMERGENCY = 0xFFFFFFL

}
