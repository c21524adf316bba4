package com.minotia.android.data.network

import android.os.SystemClock

/**
 * Measures the round trip to the media endpoint with small probe datagrams.
 *
 * Probe datagrams must never reach the protocol. This object builds the
 * packets, answers whether a received packet is one, and computes the round
 * trip. Off by default.
 */
object MediaLatencyProbe {

    /** Whether the probe runs. Off by default. */
    const val ENABLED = false

    /** How often to probe, in milliseconds. */
    const val INTERVAL_MILLIS = 60_000L

    /** How long a probe may stay unanswered before it counts as a loss. */
    const val TIMEOUT_MILLIS = 200

    /**
     * Leading bytes that tell a probe from any other traffic, which must be
     * left untouched. Never sent to the protocol.
     */
    val MAGIC: ByteArray = byteArrayOf()

    const val TOKEN_BYTES = 8
    val PACKET_BYTES: Int = MAGIC.size + TOKEN_BYTES

    /**
     * Builds a probe for [token], written big-endian after [MAGIC]. The token
     * goes back unchanged so the pong finds its own request.
     */
    fun encode(token: Long): ByteArray {
        val packet = ByteArray(PACKET_BYTES)
        MAGIC.copyInto(packet)
        for (index in 0 until TOKEN_BYTES) {
            packet[MAGIC.size + index] = ((token shr (8 * (TOKEN_BYTES - 1 - index))) and 0xff).toByte()
        }
        return packet
    }

    /**
     * The token carried by [bytes], or null when it is not a probe.
     */
    fun decode(bytes: ByteArray, length: Int = bytes.size): Long? {
        if (length != PACKET_BYTES) return null
        for (index in MAGIC.indices) {
            if (bytes[index] != MAGIC[index]) return null
        }
        var token = 0L
        for (index in 0 until TOKEN_BYTES) {
            token = (token shl 8) or (bytes[MAGIC.size + index].toLong() and 0xff)
        }
        return token
    }

    /** Whether a received packet belongs to the probe rather than to the protocol. */
    fun isProbe(bytes: ByteArray, length: Int): Boolean = decode(bytes, length) != null

    /** A token for a new probe. Monotonic, so the round trip cannot run backwards. */
    fun newToken(): Long = SystemClock.elapsedRealtimeNanos()

    /**
     * The round trip in milliseconds, or null when it is negative or the probe
     * has missed its [TIMEOUT_MILLIS] window.
     */
    fun roundTripMillis(token: Long, nowNanos: Long = SystemClock.elapsedRealtimeNanos()): Int? {
        val deltaNanos = nowNanos - token
        if (deltaNanos < 0) return null
        val deltaMillis = deltaNanos / 1_000_000
        return if (deltaMillis > TIMEOUT_MILLIS) null else deltaMillis.toInt()
    }
}
