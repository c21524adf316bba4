package com.minotia.android.data.crypto

/**
 * One SSRC's SRTP state: the three session keys plus the rollover counter.
 *
 * Packets carry only 16 bits of sequence number, so the rollover counter has
 * to be tracked (when sending) or estimated (when receiving) to build the full
 * packet index.
 */
class SrtpContext(val ssrc: Long, masterKey: ByteArray, masterSalt: ByteArray) {
    private val sessionKey: ByteArray
    private val sessionSalt: ByteArray
    private val authKey: ByteArray

    private var roc = 0
    private var highestSeq = -1
    private val window = ReplayWindow()

    init {
        // The message lambda throws, so a bad length surfaces as SrtpException instead of
        // require's own exception.
        require(masterKey.size == 16) { throw SrtpException("master key must be 128 bits") }
        require(masterSalt.size == 14) { throw SrtpException("master salt must be 112 bits") }
        // Key derivation labels: 0 = encryption key, 2 = salt, 1 = authentication key.
        sessionKey = Srtp.derive(masterKey, masterSalt, 0, 16)
        sessionSalt = Srtp.derive(masterKey, masterSalt, 2, 14)
        authKey = Srtp.derive(masterKey, masterSalt, 1, 20)
    }

    /** Protect a cleartext RTP packet. [mki] is the 4-octet Floor MKI to embed. */
    fun protect(packet: ByteArray, mki: ByteArray): ByteArray {
        require(packet.size >= 12) { throw SrtpException("shorter than an RTP header") }
        require(mki.size == 4) { throw SrtpException("MKI must be 4 octets") }

        val header = packet.copyOfRange(0, 12)
        val payload = packet.copyOfRange(12, packet.size)
        // Bytes 2–3 hold the big-endian sequence number. Masking stops sign extension, so 0xFF
        // 0xFE reads as 65534.
        val seq = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)

        // If the sequence number jumps back by more than half the space while
        // the last packet was near the top, the 16-bit counter has wrapped:
        // cross into the next rollover epoch.
        if (highestSeq >= 0 && seq < highestSeq - 0x8000) roc += 1
        // The sender's own numbering is the reference, so the last sent number is always kept,
        // even after a wrap.
        highestSeq = seq

        // Long arithmetic keeps roc × 65536 from overflowing Int. For example, roc 2 and seq 5
        // give index 131077.
        val packetIndex = roc.toLong() * 0x10000L + seq
        val keystream = Srtp.aesCtr(
            sessionKey,
            Srtp.packetIv(sessionSalt, ssrc, packetIndex),
            payload.size,
        )
        val ciphertext = ByteArray(payload.size) { i -> (payload[i].toInt() xor keystream[i].toInt()).toByte() }

        // The 12-octet header stays in clear, and the tag covers it along with the ciphertext.
        val srtpPacket = header + ciphertext
        // MKI immediately before the auth tag; the ROC is not appended.
        return srtpPacket + mki + Srtp.authTag(authKey, srtpPacket, roc)
    }

    /**
     * Verify and decrypt SRTP back to RTP, or throw [SrtpException].
     * Also returns the MKI echoed on the wire, for the caller to sanity-check.
     */
    fun unprotect(packet: ByteArray): Pair<ByteArray, ByteArray> {
        // 12 header + 4 MKI + 10 tag = 26, so an empty payload is still accepted.
        require(packet.size >= 26) { throw SrtpException("packet too short to be SRTP") }

        // Layout: authenticated portion, then 4-octet MKI, then 10-octet auth tag.
        val authed = packet.copyOfRange(0, packet.size - 4 - 10)
        val mki = packet.copyOfRange(packet.size - 4 - 10, packet.size - 10)
        val tag = packet.copyOfRange(packet.size - 10, packet.size)
        val body = authed.copyOfRange(0, 12)
        val payload = authed.copyOfRange(12, authed.size)

        // This is read from the still unauthenticated header, and is used only to pick a candidate
        // ROC.
        val seq = ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
        val estimated = estimateRoc(seq)
        val packetIndex = estimated.toLong() * 0x10000L + seq

        // Authenticate FIRST, and over exactly what arrived (not a re-encoding).
        // A bad tag means the packet is not from the key holder.
        val expected = Srtp.authTag(authKey, authed, estimated)
        if (!Srtp.constantTimeEquals(expected, tag)) {
            throw SrtpException("authentication failed")
        }

        // Only now is it safe to touch the window or advance the receiver.
        if (!window.checkAndUpdate(packetIndex)) {
            throw SrtpException("replayed or stale packet")
        }
        // State only moves forward. An authentic late packet inside the window never rewinds roc
        // or highestSeq.
        if (estimated > roc || (estimated == roc && seq > highestSeq)) {
            roc = estimated
            highestSeq = seq
        }

        val keystream = Srtp.aesCtr(
            sessionKey,
            Srtp.packetIv(sessionSalt, ssrc, packetIndex),
            payload.size,
        )
        val plaintext = ByteArray(payload.size) { i -> (payload[i].toInt() xor keystream[i].toInt()).toByte() }
        return Pair(body + plaintext, mki)
    }

    /**
     * Estimate the rollover counter for a received [seq], without committing
     * to it yet. Deliberately separate from [unprotect]'s state update, so a
     * forged packet cannot drag our ROC forward before it authenticates.
     */
    private fun estimateRoc(seq: Int): Int {
        // Nothing has been received yet, so this assumes the first epoch.
        if (highestSeq < 0) return 0
        // With highestSeq in the upper half, a seq more than half the space below it means a wrap.
        // For example, highestSeq 65500 and seq 2 give roc + 1.
        return if (highestSeq < 0x8000) {
            when {
                // The receiver is early in an epoch and seq lies far above it, so the packet is
                // from the previous epoch (highestSeq 10, seq 65530). At roc 0 there is no earlier
                // epoch, so roc stands.
                seq - highestSeq > 0x8000 && roc > 0 -> roc - 1
                else -> roc
            }
        } else if (highestSeq - 0x8000 > seq) roc + 1 else roc
    }
}
