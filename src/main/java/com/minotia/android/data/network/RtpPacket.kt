package com.minotia.android.data.network

/** RFC 3550 RTP packet: 12-byte header + opaque payload. */
class RtpPacket(
    val sequenceNumber: Int,
    /** 32-bit, unsigned. Increments by a fixed amount per packet in a talkspurt. */
    val timestamp: Long,
    /** unsigned 32-bit */
    val ssrc: Long,
    val payloadType: Int,
    val marker: Boolean,
    val payload: ByteArray,
)
