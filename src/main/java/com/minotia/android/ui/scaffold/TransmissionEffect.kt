package com.minotia.android.ui.scaffold

/**
 * What ending the broadcast changes in a screen.
 */
enum class TransmissionEffect {
    UNAFFECTED,

    ENDED,
}
