package com.minotia.android.data.crypto

import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key derivation:
 * `KDF(KEY, FC, P0, L0, ...) = HMAC-SHA-256(KEY, S)` where
 * `S = FC || P0 || L0 || P1 || L1 || ...` and each length `Li` is a two-octet unsigned
 * integer in network byte order.
 */
object Kdf {

    // Function codes for group-memberships keys.
    const val FC_USER_SALT = 0x50
    const val FC_SRTP_MASTER_KEY = 0x51
    const val FC_SRTP_MASTER_SALT = 0x52

    // Lengths of the derived parameters (bytes).
    const val KEY_ID_BYTES = 4
    const val SRTP_MASTER_KEY_BYTES = 16
    const val SRTP_MASTER_SALT_BYTES = 14

    // Period Epoch: month 1 of 2020.
    const val PERIOD_EPOCH_YEAR = 2020
    const val PERIOD_EPOCH_MONTH = 1

    /** Key period: (year - 2020) * 12 + (month - 1). */
    fun keyPeriod(year: Int, month: Int): Int = (year - PERIOD_EPOCH_YEAR) * 12 + (month - 1)

    /** Generic `KDF(KEY, P0, L0, ...)` with initial octet `functionCode`. */
    fun kdf(key: ByteArray, functionCode: Int, vararg parameters: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Only the low eight bits of functionCode are used, so 0x150 would hash as 0x50.
        mac.update((functionCode and 0xFF).toByte())
        for (p in parameters) {
            mac.update(p)
            mac.update(byteArrayOf(((p.size ushr 8) and 0xFF).toByte(), (p.size and 0xFF).toByte()))
        }
        // The result is always 32 octets; callers take their leftmost octets.
        return mac.doFinal()
    }

    /**
     * UID: SHA-256 over the MC service ID, the KMS URI and the four-octet key period, each
     * preceded by its two-octet length.
     */
    fun deriveUid(mcServiceId: String, kmsUri: String, keyPeriod: Int): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val parts = arrayOf(
            mcServiceId.toByteArray(Charsets.UTF_8),
            kmsUri.toByteArray(Charsets.UTF_8),
            byteArrayOf(
                ((keyPeriod ushr 24) and 0xFF).toByte(),
                ((keyPeriod ushr 16) and 0xFF).toByte(),
                ((keyPeriod ushr 8) and 0xFF).toByte(),
                (keyPeriod and 0xFF).toByte(),
            )
        )
        // Unlike kdf, each length is written before its part. A key period of 50 is hashed as 00
        // 04 00 00 00 32.
        for (p in parts) {
            digest.update(byteArrayOf(((p.size ushr 8) and 0xFF).toByte(), (p.size and 0xFF).toByte()))
            digest.update(p)
        }
        return digest.digest()
    }

    /**
     * Maps the UID bit string to an integer `x mod modulus`. The UID is read as a non-negative
     * integer and reduced by `modulus`; a zero result is replaced with one so the value lies
     * in `[1, modulus-1]`.
     *
     * @param uid the UID octet string
     * @param modulus the SAKKE prime `q`
     */
    fun uidToInteger(uid: ByteArray, modulus: BigInteger): BigInteger {
        // The sign argument 1 keeps a leading 0x80 byte from reading as negative. An empty uid
        // reduces to zero and so yields one.
        val reduced = BigInteger(1, uid).mod(modulus)
        return if (reduced.signum() == 0) BigInteger.ONE else reduced
    }

    /**
     * User-Specific Salt: the leftmost 4 octets of
     * `KDF(GMK, FC 0x50, MINOTIA Service ID)`.
     */
    fun userSalt(gmk: ByteArray, mcServiceId: String): ByteArray =
        kdf(gmk, FC_USER_SALT, mcServiceId.toByteArray(Charsets.UTF_8)).copyOfRange(0, KEY_ID_BYTES)

    /**
     * GMK-ID / GM-UK-ID: a 4-octet bitwise XOR of the given key ID with [userSalt].
     * The XOR applies in both directions, so this function is its own inverse.
     *
     * @param gmk the GMK
     * @param gmkId the 4-octet key ID
     * @param mcServiceId the MINOTIA Service ID used to derive the User-specific salt
     * @return the 4-octet XOR result
     * @throws IllegalArgumentException if `gmkId` is not 4 octets
     */
    fun groupUserKeyId(gmk: ByteArray, gmkId: ByteArray, mcServiceId: String): ByteArray {
        require(gmkId.size == KEY_ID_BYTES) { "GMK-ID must be 4 octets" }
        val salt = userSalt(gmk, mcServiceId)
        val out = ByteArray(KEY_ID_BYTES)
        // Applying the same salt twice restores the input: 0x10 xor 0x3C = 0x2C, and 0x2C xor 0x3C
        // = 0x10.
        for (i in 0 until KEY_ID_BYTES) out[i] = (gmkId[i].toInt() xor salt[i].toInt()).toByte()
        return out
    }

    /** Recovers the GMK-ID from a GM-UK-ID via [groupUserKeyId]. */
    fun gmkIdFromGukId(gmk: ByteArray, gukId: ByteArray, mcServiceId: String): ByteArray =
        groupUserKeyId(gmk, gukId, mcServiceId)

    /** The leading nibble of a key ID, which identifies the purpose. */
    fun purposeOf(keyId: ByteArray): Int = (keyId[0].toInt() and 0xFF) ushr 4

    /** Derive the SRTP master key and salt from the GMK and RAND. */
    fun srtpMasterKeys(gmk: ByteArray, rand: ByteArray): Pair<ByteArray, ByteArray> {
        // Separate function codes give unrelated HMAC outputs for the key and the salt, even
        // though both use the same GMK and RAND.
        val key = kdf(gmk, FC_SRTP_MASTER_KEY, rand).copyOfRange(0, SRTP_MASTER_KEY_BYTES)
        val salt = kdf(gmk, FC_SRTP_MASTER_SALT, rand).copyOfRange(0, SRTP_MASTER_SALT_BYTES)
        return key to salt
    }

    /** Key ID purpose value for a GMK. */
    const val PURPOSE_GMK = 0x00
}
