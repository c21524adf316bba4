package com.minotia.android.data.network

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Wire layout of a keepalive frame:
 *
 *   version:1 | type:1 | gid_len:2 | group_id | uid_len:2 | user_id
 *       | counter:8 BE | nonce:8 | [report:7] | tag:12
 *
 * A frame is never accepted until its tag verifies under the group's media key.
 */

/** A plain keepalive. */
const val KEEPALIVE_TYPE_BINDING = 0x01

/** The relay's acknowledgement. */
const val KEEPALIVE_TYPE_ACK = 0x02

/** A keepalive carrying a receiver report block. */
const val KEEPALIVE_TYPE_BINDING_WITH_REPORT = 0x81

/** The version byte. */
const val KEEPALIVE_WIRE_VERSION = 0x03

/**
 * The nonce length is fixed: wrapKeepalive rejects any other size, and unwrapKeepalive always
 * reads exactly this many bytes.
 */
const val KEEPALIVE_NONCE_BYTES = 8

/** 8 zero bytes mean "no challenge to echo". */
val KEEPALIVE_NO_NONCE = ByteArray(KEEPALIVE_NONCE_BYTES)

/** Size of the receiver report block carried by [KEEPALIVE_TYPE_BINDING_WITH_REPORT]. */
const val KEEPALIVE_REPORT_BLOCK_BYTES = 7

/**
 * True for anything that could be a keepalive.
 *
 * A cheap filter for a shared demultiplexer, not a validity check. The real
 * test is [verifyKeepalive], and a frame is never acted on before that.
 */
fun isKeepaliveFrame(data: ByteArray): Boolean =
    data.isNotEmpty() && data[0].toInt() == KEEPALIVE_WIRE_VERSION

/**
 * Encode and authenticate one keepalive frame.
 *
 * @param type [KEEPALIVE_TYPE_BINDING] or its receiver-report variant.
 * @param groupId The group's id.
 * @param userId This device's id.
 * @param counter A fresh value from the caller's counter.
 * @param nonce The challenge being answered, or [KEEPALIVE_NO_NONCE].
 * @param key The group's 32-byte media key.
 * @param report The loss for the interval just ended, or `null`. Required for the
 *   `0x81` type and forbidden for any other.
 */
fun wrapKeepalive(
    type: Int,
    groupId: String,
    userId: String,
    counter: Long,
    nonce: ByteArray,
    key: ByteArray,
    report: ReceiverReportBlock? = null,
): ByteArray {
    // Only the type tells a reader that a report block follows, so a type and report that disagree
    // would produce bytes that unwrapKeepalive rejects.
    if (type == KEEPALIVE_TYPE_BINDING_WITH_REPORT && report == null) {
        throw PacketAuthException(
            "type 0x%02x declares a receiver report and none was given".format(type),
        )
    }
    if (type != KEEPALIVE_TYPE_BINDING_WITH_REPORT && report != null) {
        throw PacketAuthException("a receiver report may only ride type 0x81")
    }
    if (key.size != 32) {
        throw PacketAuthException("media key must be 32 bytes, was ${key.size}")
    }
    if (nonce.size != KEEPALIVE_NONCE_BYTES) {
        throw PacketAuthException("nonce must be $KEEPALIVE_NONCE_BYTES bytes, was ${nonce.size}")
    }

    val groupIdBytes = groupId.toByteArray(Charsets.UTF_8)
    val userIdBytes = userId.toByteArray(Charsets.UTF_8)
    // Both limits are on UTF-8 byte counts, not characters, because each length field is 2 bytes
    // and toShort() would silently wrap a larger count.
    if (groupIdBytes.size > 0xFFFF || userIdBytes.size > 0xFFFF) {
        throw PacketAuthException("group_id/user_id too long for a 16-bit length")
    }

    // The size must equal exactly what is put below, because array() returns the whole backing
    // array. With group "g1", user "u7" and no report it is 1+1+2+2+2+2+8+8 = 26 bytes, and 38
    // once the tag is added.
    val header = ByteBuffer.allocate(
        1 + 1 + 2 + groupIdBytes.size + 2 + userIdBytes.size + 8 + KEEPALIVE_NONCE_BYTES +
            if (report != null) KEEPALIVE_REPORT_BLOCK_BYTES else 0,
    )
        .put(KEEPALIVE_WIRE_VERSION.toByte())
        .put(type.toByte())
        .putShort(groupIdBytes.size.toShort())
        .put(groupIdBytes)
        .putShort(userIdBytes.size.toShort())
        .put(userIdBytes)
        .putLong(counter)
        .put(nonce)

    if (report != null) {
        // The window has one byte, so 300 is sent as 255. Loss values from 0 to 65535 round-trip,
        // because unwrap reads them back unsigned.
        header.put((report.windowSeconds.coerceIn(0, 0xFF)).toByte())
        header.putShort(report.networkLossTenths.toShort())
        header.putShort(report.deviceLossTenths.toShort())
        header.putShort(report.concealedTenths.toShort())
    }

    val headerBytes = header.array()
    // The tag covers every byte before it, including version and type, so changing the type
    // invalidates the tag.
    return headerBytes + computeAuthTag(headerBytes, key)
}

/**
 * Parse one keepalive into its fields and the exact bytes covered by its tag.
 *
 * The parse only slices. Nothing has authenticated the frame, so a caller must
 * never act on a field from here until [verifyKeepalive] has passed.
 */
fun unwrapKeepalive(data: ByteArray): KeepaliveFrame {
    fun check(condition: Boolean, message: () -> String) {
        if (!condition) throw PacketAuthException(message())
    }

    check(isKeepaliveFrame(data)) { "Not a keepalive frame" }
    // isKeepaliveFrame already guarantees one byte; the type needs a second.
    check(data.size >= 2) { "Keepalive too short for a type" }

    val buffer = ByteBuffer.wrap(data)
    buffer.get() // version
    // Masking makes 0x81 compare as 129 instead of the signed byte -127.
    val type = buffer.get().toInt() and 0xFF
    check(
        type == KEEPALIVE_TYPE_BINDING || type == KEEPALIVE_TYPE_ACK ||
            type == KEEPALIVE_TYPE_BINDING_WITH_REPORT,
    ) { "Unknown keepalive type $type" }

    val groupId = readKeepaliveString(buffer, "group_id")
    val userId = readKeepaliveString(buffer, "user_id")

    // 8 counter + 8 nonce + 12 tag = 28 bytes must remain after the two strings.
    val minimumRemaining = 8 + KEEPALIVE_NONCE_BYTES + 12
    check(buffer.remaining() >= minimumRemaining) { "Keepalive too short for counter, nonce and tag" }
    val counter = buffer.getLong()
    val nonce = ByteArray(KEEPALIVE_NONCE_BYTES)
    buffer.get(nonce)

    // The tag is always the last 12 bytes, whatever the type claims.
    val tagAt = data.size - 12
    val report = if (type == KEEPALIVE_TYPE_BINDING_WITH_REPORT) {
        // The type, not the length, names the payload shape — so the length must
        // agree with that claim exactly.
        check(tagAt - buffer.position() == KEEPALIVE_REPORT_BLOCK_BYTES) {
            "Type 0x%02x without exactly $KEEPALIVE_REPORT_BLOCK_BYTES report bytes".format(type)
        }
        ReceiverReportBlock(
            windowSeconds = buffer.get().toInt() and 0xFF,
            networkLossTenths = buffer.short.toInt() and 0xFFFF,
            deviceLossTenths = buffer.short.toInt() and 0xFFFF,
            concealedTenths = buffer.short.toInt() and 0xFFFF,
        )
    } else {
        null
    }

    // For types without a report this rejects any byte between the nonce and the tag.
    check(buffer.position() == tagAt) { "Keepalive has trailing bytes before the tag" }

    return KeepaliveFrame(
        type = type,
        groupId = groupId,
        userId = userId,
        counter = counter,
        nonce = nonce,
        report = report,
        tag = data.copyOfRange(tagAt, data.size),
        signedRegion = data.copyOfRange(0, tagAt),
    )
}

/**
 * Authenticate a parsed keepalive against the group's media key.
 *
 * Uses [computeAuthTag] and compares in constant time.
 */
fun verifyKeepalive(frame: KeepaliveFrame, key: ByteArray): Boolean =
    MessageDigest.isEqual(frame.tag, computeAuthTag(frame.signedRegion, key))

/** Read one short-length-prefixed UTF-8 string. */
private fun readKeepaliveString(buffer: ByteBuffer, field: String): String {
    if (buffer.remaining() < 2) throw PacketAuthException("Keepalive too short for $field length")
    // The length is unsigned, 0 to 65535. It is checked against what remains so a short frame
    // raises PacketAuthException rather than BufferUnderflowException.
    val length = buffer.short.toInt() and 0xFFFF
    if (buffer.remaining() < length) {
        throw PacketAuthException("Keepalive declares $length bytes of $field it does not carry")
    }
    val bytes = ByteArray(length)
    buffer.get(bytes)
    // Malformed UTF-8 decodes with replacement characters rather than throwing.
    return String(bytes, Charsets.UTF_8)
}
