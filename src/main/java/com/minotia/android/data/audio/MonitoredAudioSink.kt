package com.minotia.android.data.audio

/**
 * An AudioSink that also reports its health through [healthy].
 */
interface MonitoredAudioSink : AudioSink {
    /** Whether the sink is currently healthy. */
    val healthy: Boolean
}
