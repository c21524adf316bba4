/*
 * Holds one parsed keepalive datagram, with the raw tag and the signed bytes kept alongside the
 * decoded fields. It overrides equality, hashing and printing so that the byte arrays are handled
 * by their contents rather than by reference.
 */
package com.minotia.android.data.network

/** A parsed keepalive datagram. */
data class KeepaliveFrame(
    val type: Int,
    val groupId: String,
    val userId: String,
    val counter: Long,
    val nonce: ByteArray,
    val report: ReceiverReportBlock? = null,
    val tag: ByteArray,
    /** The bytes covered by the tag. */
    val signedRegion: ByteArray
) {
    /**
     * This is an exact match, so a 0x81 binding that carries a report yields false here.
     */
    val isBinding: Boolean get() = type == 0x01
    val isAck: Boolean get() = type == 0x02

    // Arrays compare by content; the report is not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeepaliveFrame) return false
        return type == other.type &&
            groupId == other.groupId &&
            userId == other.userId &&
            counter == other.counter &&
            nonce.contentEquals(other.nonce) &&
            tag.contentEquals(other.tag) &&
            signedRegion.contentEquals(other.signedRegion)
    }

    override fun hashCode(): Int {
        // Tag and signedRegion are left out of the hash, which still agrees with equals because
        // frames that are equal also match on every field hashed.
        var result = type
        result = result * 31 + groupId.hashCode()
        result = result * 31 + userId.hashCode()
        result = result * 31 + counter.hashCode()
        result = result * 31 + nonce.contentHashCode()
        return result
    }

    /**
     * Arrays are printed element by element, so the bytes show up instead of the array's identity.
     */
    override fun toString(): String =
        "KeepaliveFrame(type=$type, groupId=$groupId, userId=$userId, counter=$counter, " +
            "nonce=${nonce.contentToString()}, report=$report, tag=${tag.contentToString()}, " +
            "signedRegion=${signedRegion.contentToString()})"
}
