package com.minotia.android.data.audio

import com.minotia.android.data.model.MediaRegistration
import com.minotia.android.data.network.RtpAudioSender

/**
 * Transmit side with no forward error correction.
 *
 * Every call is delegated to [inner], so packets leave the sender exactly as the encoder
 * produced them.
 */
class PlainTalkspurtSender(
    private val inner: RtpAudioSender,
) : TalkspurtSender {

    override fun useRegistration(registration: MediaRegistration) =
        inner.useRegistration(registration)

    override fun beginTalkspurt(wireFormat: AudioWireFormat) =
        inner.beginTalkspurt(wireFormat)

    override fun endTalkspurt() = inner.endTalkspurt()

    /**
     * The result from inner is returned unchanged. No frame is added or altered here.
     */
    override fun send(encodedFrame: ByteArray): Boolean = inner.send(encodedFrame)

    override fun release() = inner.release()

    /**
     * Read live from inner on each access, so these counters match the underlying sender exactly.
     */
    override val droppedFrames: Int get() = inner.droppedFrames
    override val unsignedFrames: Int get() = inner.unsignedFrames
}
