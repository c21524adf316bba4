/*
 * Adapts SecureRtpAudioSender to the TalkspurtSender interface by forwarding each call and
 * property read unchanged, so the pipeline drives the secure transport through the common
 * interface.
 */
package com.minotia.android.data.audio

import com.minotia.android.data.model.MediaRegistration
import com.minotia.android.data.network.SecureRtpAudioSender

/**
 * The secure transmit transport: delegates every call to [SecureRtpAudioSender].
 */
class SecureTalkspurtSender(
    private val inner: SecureRtpAudioSender,
) : TalkspurtSender {
    override fun useRegistration(registration: MediaRegistration) {
        inner.useRegistration(registration)
    }

    override fun beginTalkspurt(wireFormat: AudioWireFormat) = inner.beginTalkspurt(wireFormat)

    override fun endTalkspurt() = inner.endTalkspurt()

    /**
     * Passes the inner result through, so a false here is the secure sender's own send failure.
     */
    override fun send(encodedFrame: ByteArray): Boolean = inner.send(encodedFrame)

    /**
     * Read from the inner sender on each access, never cached here.
     */
    override val droppedFrames: Int get() = inner.droppedFrames

    override fun release() = inner.release()

    override val unsignedFrames: Int get() = inner.unsignedFrames
}
