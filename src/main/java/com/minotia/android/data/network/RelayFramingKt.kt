@file:JvmName("RelayFramingKt")

package com.minotia.android.data.network

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Bytes of media key material. HMAC-SHA256 uses the key as-is. */
const val MEDIA_KEY_BYTES = 32

/** HMAC-SHA256 truncated to 96 bits. */
const val AUTH_TAG_BYTES = 12
/**
 * Written and read big-endian, which is ByteBuffer's default order.
 */
const val COUNTER_BYTES = 8
private const val HMAC_ALGORITHM = "HmacSHA256"
private const val LENGTH_PREFIX_SIZE = 2

/** Version byte of the authenticated frame format. */
const val WIRE_VERSION = 2

/**
 * Decode a media key from its hex form. Throws [PacketAuthException] on malformed or
 * wrong-length input.
 */
fun mediaKeyFromHex(value: String): ByteArray {
    val text = value.trim()
    if (text.length % 2 != 0) {
        throw PacketAuthException("Media key is not valid hex")
    }
    // Character.digit accepts upper- and lower-case hex, so either case decodes to the same key.
    val bytes = ByteArray(text.length / 2) { index ->
        val high = Character.digit(text[index * 2], 16)
        val low = Character.digit(text[index * 2 + 1], 16)
        if (high < 0 || low < 0) {
            throw PacketAuthException("Media key is not valid hex")
        }
        ((high shl 4) or low).toByte()
    }
    // The length is checked after decoding, so exactly 64 hex characters are needed for 32 bytes.
    if (bytes.size != MEDIA_KEY_BYTES) {
        throw PacketAuthException("Media key must be $MEDIA_KEY_BYTES bytes, got ${bytes.size}")
    }
    return bytes
}

/** Encode a media key for the hex wire/persistence form. */
fun mediaKeyToHex(key: ByteArray): String = key.joinToString("") { "%02x".format(it) }

/** Per-packet authentication tag, truncated per [AUTH_TAG_BYTES]. */
fun computeAuthTag(signedRegion: ByteArray, key: ByteArray): ByteArray {
    val mac = Mac.getInstance(HMAC_ALGORITHM)
    mac.init(SecretKeySpec(key, HMAC_ALGORITHM))
    // Keeps the first 12 of the 32 HMAC-SHA256 bytes.
    return mac.doFinal(signedRegion).copyOf(AUTH_TAG_BYTES)
}

/**
 * Build an authenticated packet:
 * `version | gid_len | gid | uid_len | uid | counter(8, BE) | rtp | tag`.
 */
fun wrapAuthenticatedPacket(
    groupId: String,
    userId: String,
    counter: Long,
    rtpBytes: ByteArray,
    key: ByteArray,
): ByteArray {
    // Only non-negative counters are framed.
    if (counter < 0L) {
        throw PacketAuthException("Counter out of range: $counter")
    }
    val groupRaw = groupId.toByteArray(Charsets.UTF_8)
    val userRaw = userId.toByteArray(Charsets.UTF_8)
    // The 0xFFFF limit is the most a 16-bit length prefix can hold. putShort stores 65535 as -1,
    // and the reader restores it by masking with 0xFFFF.
    if (groupRaw.size > 0xFFFF || userRaw.size > 0xFFFF) {
        throw PacketAuthException("group_id/user_id too long for a 16-bit length")
    }
    // For example, gid "g1", uid "u" and 160 RTP bytes give 1+2+2+2+1+8+160 = 176 signed bytes,
    // plus a 12-byte tag for 188 in all.
    val signedRegion = ByteBuffer.allocate(
        1 + LENGTH_PREFIX_SIZE + groupRaw.size + LENGTH_PREFIX_SIZE + userRaw.size + COUNTER_BYTES + rtpBytes.size,
    ).apply {
        put(WIRE_VERSION.toByte())
        putShort(groupRaw.size.toShort())
        put(groupRaw)
        putShort(userRaw.size.toShort())
        put(userRaw)
        putLong(counter)
        put(rtpBytes)
    }.array()
    val tag = computeAuthTag(signedRegion, key)
    // The tag covers everything before it, version byte included.
    return signedRegion + tag
}

/** Parse an authenticated packet without verifying it (verify with [verifyAuthTag]). */
fun unwrapAuthenticatedPacket(data: ByteArray): RelayEnvelope {
    if (data.isEmpty() || data[0] != WIRE_VERSION.toByte()) {
        throw PacketAuthException("Not an authenticated relay packet")
    }
    val buffer = ByteBuffer.wrap(data)
    buffer.get() // version

    fun readString(field: String): String {
        if (buffer.remaining() < LENGTH_PREFIX_SIZE) {
            throw PacketAuthException("Packet too short for $field length")
        }
        // The mask reads the prefix as unsigned, 0..65535.
        val length = buffer.short.toInt() and 0xFFFF
        if (buffer.remaining() < length) {
            throw PacketAuthException("Packet too short for $field")
        }
        val raw = ByteArray(length).also { buffer.get(it) }
        val text = String(raw, Charsets.UTF_8)
        // Strict: bytes that do not survive a UTF-8 round trip are rejected rather than decoded lossily.
        if (!text.toByteArray(Charsets.UTF_8).contentEquals(raw)) {
            throw PacketAuthException("$field is not valid UTF-8")
        }
        return text
    }

    val groupId = readString("group_id")
    val userId = readString("user_id")
    // Only the counter and tag are required, so the RTP payload may be empty.
    if (buffer.remaining() < COUNTER_BYTES + AUTH_TAG_BYTES) {
        throw PacketAuthException("Packet too short for counter and tag")
    }
    val counter = buffer.long
    // The tag is always the last 12 bytes, and everything before it is the signed region.
    val signedRegionLimit = data.size - AUTH_TAG_BYTES
    val rtpBytes = ByteArray(signedRegionLimit - buffer.position()).also { buffer.get(it) }
    return RelayEnvelope(
        groupId = groupId,
        userId = userId,
        counter = counter,
        rtpBytes = rtpBytes,
        tag = data.copyOfRange(signedRegionLimit, data.size),
        signedRegion = data.copyOfRange(0, signedRegionLimit),
    )
}

/** Constant-time tag check. Wrong key returns false (no throw). */
fun verifyAuthTag(envelope: RelayEnvelope, key: ByteArray): Boolean =
    MessageDigest.isEqual(envelope.tag, computeAuthTag(envelope.signedRegion, key))
