package com.minotia.android.service

/**
 * A source of PTT Down/Up events, delivered to a [PttInputSink].
 */
interface PttInput {
    /** Starts input capture, delivering events to [sink]. */
    fun start(sink: PttInputSink)

    /** Stops input capture. */
    fun stop()
}
