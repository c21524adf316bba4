package com.minotia.android.data.network

import kotlin.random.Random

/**
 * Outbound RTP stream for one talkspurt (one PTT press). Create at PTT press,
 * discard at release so the next talkspurt starts a fresh random sequence/timestamp.
 */
class RtpStream(
    private val payloadType: Int,
    private val timestampIncrement: Int,
    val ssrc: Long = Random.nextLong(0, SSRC_MODULUS),
    startSequenceNumber: Int = Random.nextInt(0, SEQUENCE_MODULUS),
    startTimestamp: Long = Random.nextLong(0, TIMESTAMP_MODULUS),
) {
    private var sequenceNumber: Int = startSequenceNumber
    private var timestamp: Long = startTimestamp
    private var firstPacket = true

    /** Wrap one encoded audio frame. Sets the RTP marker bit on the first packet of the talkspurt. */
    fun nextPacket(encodedFrame: ByteArray): ByteArray {
        // The start values, sequence number, timestamp and ssrc are random by default, so separate
        // talkspurts do not share them.
        val packet = buildRtpPacket(
            sequenceNumber = sequenceNumber,
            timestamp = timestamp,
            ssrc = ssrc,
            payloadType = payloadType,
            payload = encodedFrame,
            marker = firstPacket,
        )
        firstPacket = false
        // Wraps at 16 bits, e.g. 65535 → 0.
        sequenceNumber = (sequenceNumber + 1) % SEQUENCE_MODULUS
        // Wraps at 32 bits, e.g. 4294967200 + 320 → 224.
        timestamp = (timestamp + timestampIncrement) % TIMESTAMP_MODULUS
        return packet
    }

    companion object {
        const val SEQUENCE_MODULUS = 1 shl 16
        const val TIMESTAMP_MODULUS = 1L shl 32
        const val SSRC_MODULUS = 1L shl 32
    }
}
