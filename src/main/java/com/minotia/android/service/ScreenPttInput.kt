package com.minotia.android.service

/**
 * The on-screen hold-to-talk button as a [PttInput]: press and release are
 * routed through the transport-neutral sink. Records nothing itself.
 */
internal class ScreenPttInput : PttInput {
    /**
     * Before start or after stop, press and release are silently dropped.
     */
    private var sink: PttInputSink? = null

    override fun start(sink: PttInputSink) {
        this.sink = sink
    }

    override fun stop() {
        sink = null
    }

    fun press() {
        sink?.onPttPressed()
    }

    fun release() {
        sink?.onPttReleased()
    }
}
