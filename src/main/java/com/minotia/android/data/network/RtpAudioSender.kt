package com.minotia.android.data.network

import com.minotia.android.data.audio.AudioWireFormat
import com.minotia.android.data.audio.rtpTimestampIncrement
import com.minotia.android.data.model.MediaRegistration

class RtpAudioSender(
    private val groupId: String,
    private val userId: String,
    private val socket: MediaSocket,
    private val antiReplay: AntiReplayCounter,
) {
    private var stream: RtpStream? = null
    private var mediaKey: ByteArray? = null

    /** Next anti-replay counter value, read without consuming it. */
    private val counter: Long
        get() = antiReplay.peek()

    /** Frames dropped because the socket could not send them. */
    var droppedFrames = 0
        private set

    /** Frames discarded because a talkspurt started before the engine registered (first key). */
    var unsignedFrames = 0
        private set

    /** Call on first registration or re-declaration. */
    fun useRegistration(registration: MediaRegistration) {
        // Keep a private copy so release() can zero it without touching the registration's own
        // array.
        mediaKey = registration.mediaKey.copyOf()
        socket.useRelayEndpoint(registration.relayHost, registration.relayPort)
        // New key material restarts the anti-replay counter.
        antiReplay.reset()
    }

    /** Call on every PTT press. */
    fun beginTalkspurt(wireFormat: AudioWireFormat) {
        stream = RtpStream(
            payloadType = wireFormat.payloadType,
            timestampIncrement = rtpTimestampIncrement(wireFormat),
        )
    }

    /** Call on PTT release. */
    fun endTalkspurt() {
        stream = null
    }

    /** Wrap one encoded frame and hand it to UDP. Returns true only if the datagram left. */
    fun send(encodedFrame: ByteArray): Boolean {
        val s = stream ?: return false
        // The talkspurt check comes first, so frames sent outside a talkspurt are neither counted
        // nor wrapped. Frames with no key yet are counted as unsigned.
        val key = mediaKey ?: run { unsignedFrames++; return false }
        // A counter value is consumed only once both checks pass. A datagram the socket then fails
        // to send has still used up its value.
        val udpPayload = wrapAuthenticatedPacket(groupId, userId, antiReplay.next(), s.nextPacket(encodedFrame), key)
        val sent = socket.send(udpPayload)
        if (!sent) droppedFrames++
        return sent
    }

    fun release() {
        stream = null
        // Zero the key bytes before dropping the reference.
        mediaKey?.fill(0)
        mediaKey = null
    }
}
