package com.minotia.android.service

/**
 * Receives the Down/Up events a PttInput delivers after start.
 */
interface PttInputSink {
    /** PTT Down. */
    fun onPttPressed()

    /** PTT Up. */
    fun onPttReleased()
}
