package com.minotia.android.data.crypto

import java.math.BigInteger

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SRTP packet protection (RFC 3711): AES-CTR keystream and an HMAC-SHA1
 * authentication tag truncated to 80 bits.
 */
object Srtp {
    const val SESSION_KEY_BYTES = 16
    const val SESSION_SALT_BYTES = 14
    const val SESSION_AUTH_KEY_BYTES = 20
    const val AUTH_TAG_BYTES = 10
    const val MKI_BYTES = 4
    const val RTP_HEADER_BYTES = 12

    /** Extra bytes per packet: the appended MKI and the auth tag. */
    const val OVERHEAD_BYTES = MKI_BYTES + AUTH_TAG_BYTES

    /** Key derivation labels: cipher key, auth key, and salting key. */
    internal const val LABEL_RTP_ENCRYPTION = 0x00
    internal const val LABEL_RTP_AUTHENTICATION = 0x01
    internal const val LABEL_RTP_SALT = 0x02

    /**
     * Masking takes the low 32 bits of a negative Long, so an ssrc of -1 becomes 0xFFFFFFFF.
     */
    private val MASK_32 = BigInteger.ONE.shiftLeft(32) - BigInteger.ONE
    private val MASK_48 = BigInteger.ONE.shiftLeft(48) - BigInteger.ONE

    internal fun aesCtr(key: ByteArray, iv: ByteArray, length: Int): ByteArray {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv),
        )
        // Encrypting zeros yields the raw keystream, which callers XOR with their data.
        return cipher.doFinal(ByteArray(length))
    }

    /**
     * Session key derivation: the label followed by six zero octets is XORed
     * into bytes 7..13 of the master salt, and the result, extended by two
     * zero octets (the block counter), is the AES-CTR IV under the master key.
     */
    internal fun derive(masterKey: ByteArray, masterSalt: ByteArray, label: Int, length: Int): ByteArray {
        // Copying leaves the caller's master salt unchanged.
        val iv = masterSalt.copyOf()
        val labelBlock = byteArrayOf(label.toByte()) + ByteArray(6)
        // The label lands on byte 7. This indexing needs a salt of at least 14 octets.
        for (i in 0 until 7) iv[i + 7] = (iv[i + 7].toInt() xor labelBlock[i].toInt()).toByte()
        // A 14-octet salt plus 2 counter octets gives the 16-octet AES block.
        val fullIv = iv + byteArrayOf(0, 0)
        return aesCtr(masterKey, fullIv, length)
    }

    /**
     * AES-CTR IV = (session salt * 2^16) xor SSRC * 2^64 xor
     * packet index * 2^16, with the SSRC taken to 32 bits and the index to 48 bits.
     */
    internal fun packetIv(sessionSalt: ByteArray, ssrc: Long, index: Long): ByteArray {
        // A 14-octet salt shifted by 16 bits fills 128 bits. The mod keeps the result within 16
        // octets, so fixedWidth cannot throw.
        val iv = BigInteger(1, sessionSalt)
            .shiftLeft(16)
            .xor(BigInteger.valueOf(ssrc).and(MASK_32).shiftLeft(64))
            .xor(BigInteger.valueOf(index).and(MASK_48).shiftLeft(16))
            .mod(BigInteger.ONE.shiftLeft(128))
        return fixedWidth(iv, 16)
    }

    /** HMAC-SHA1 over (authenticated portion || ROC), truncated to 80 bits. */
    internal fun authTag(authKey: ByteArray, authenticated: ByteArray, roc: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(authKey, "HmacSHA1"))
        mac.update(authenticated)
        // The ROC is appended as 4 big-endian octets.
        mac.update(
            byteArrayOf(
                (roc shr 24).toByte(), (roc shr 16).toByte(),
                (roc shr 8).toByte(), roc.toByte(),
            ),
        )
        // Only the first 10 of the 20 HMAC-SHA1 octets are kept.
        return mac.doFinal().copyOfRange(0, AUTH_TAG_BYTES)
    }

    /**
     * Mismatching bytes are OR-ed together without an early exit, so timing does not depend on
     * where they differ. A length mismatch returns at once.
     */
    internal fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
