package com.minotia.android.data.network

import com.minotia.android.data.audio.AudioWireFormat
import com.minotia.android.data.audio.rtpTimestampIncrement
import com.minotia.android.data.crypto.GmkStore
import com.minotia.android.data.model.MediaRegistration

/**
 * The encrypted counterpart of [RtpAudioSender]: each RTP packet is SRTP-protected with the key
 * material in [keys] before it is wrapped for the relay. [send] drops the frame unless
 * [useRegistration] has supplied the relay key AND [keys] holds key material. The sender never
 * degrades to plaintext RTP.
 */
class SecureRtpAudioSender(
    private val groupId: String,
    private val userId: String,
    private val socket: MediaSocket,
    private val keys: GmkStore,
    private val antiReplay: AntiReplayCounter,
) {
    private var stream: RtpStream? = null
    private var mediaKey: ByteArray? = null

    /** Frames dropped because the socket could not send them. */
    var droppedFrames = 0
        private set

    /** Frames discarded because a talkspurt started before the engine registered (first key). */
    var unsignedFrames = 0
        private set

    /** Frames dropped because protection was unavailable — the relay never sees plaintext RTP. */
    var unencryptedFrames = 0
        private set

    /** Call on first registration or re-declaration. */
    fun useRegistration(registration: MediaRegistration) {
        // Keep a private copy so release() can zero it without touching the registration's own
        // array.
        mediaKey = registration.mediaKey.copyOf()
        socket.useRelayEndpoint(registration.relayHost, registration.relayPort)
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

    /** Protect, wrap, and hand one encoded frame to UDP. Returns true only if the datagram left. */
    fun send(encodedFrame: ByteArray): Boolean {
        val s = stream ?: return false
        // Checks run in order: talkspurt, relay key, then SRTP material. Each dropped frame
        // increments exactly one counter.
        val key = mediaKey ?: run { unsignedFrames++; return false }
        val contexts = keys.contexts
        val gukId = keys.gukId
        if (contexts == null || gukId == null) {
            // Without key material the frame is dropped rather than sent as plaintext RTP.
            unencryptedFrames++
            return false
        }
        // nextPacket runs only after every check passes, so a dropped frame leaves no gap in
        // sequence numbers or timestamps. The context is chosen by this talkspurt's ssrc.
        val protected = contexts.get(s.ssrc).protect(s.nextPacket(encodedFrame), gukId)
        // The anti-replay value is consumed even if the socket send then fails.
        val udpPayload = wrapAuthenticatedPacket(groupId, userId, antiReplay.next(), protected, key)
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
