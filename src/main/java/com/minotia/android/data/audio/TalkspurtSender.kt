package com.minotia.android.data.audio

import com.minotia.android.data.model.MediaRegistration

/**
 * The transport surface the audio pipeline uses to send talkspurts.
 */
interface TalkspurtSender {
    /** Use these negotiated parameters for the next talkspurt. */
    fun useRegistration(registration: MediaRegistration)

    /** Begin a talkspurt with the given wire format. */
    fun beginTalkspurt(wireFormat: AudioWireFormat)

    /** End the current talkspurt. */
    fun endTalkspurt()

    /** Send one encoded [encodedFrame]; false on a send failure. */
    fun send(encodedFrame: ByteArray): Boolean

    /** Frames dropped before they reached the transport. */
    val droppedFrames: Int

    /**
     * SecureTalkspurtSender reports this from its inner sender on every read.
     */
    val unsignedFrames: Int

    /** Release the transport. */
    fun release()
}
