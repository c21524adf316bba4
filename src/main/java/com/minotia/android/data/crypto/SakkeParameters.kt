package com.minotia.android.data.crypto

import java.math.BigInteger

/** SAKKE domain parameters. */
data class SakkeParameters(
    /** Prime defining the GF(p) field. p = 3 (mod 4). */
    val p: BigInteger,
    /** Prime subgroup order. Divisor of p + 1. */
    val q: BigInteger,
    /** Generator point x coordinate. */
    val px: BigInteger,
    /** Generator point y coordinate. */
    val py: BigInteger,
    /** SSV length in bits. */
    val ssvBits: Int,
) {
    init {
        // Invalid parameters fail at construction rather than during decapsulation.
        if (p.mod(FOUR) != THREE) throw SakkeException("p must be 3 mod 4")
        // Divisibility makes the pairing's final exponent (p + 1) / q an exact integer.
        if ((p + BigInteger.ONE).mod(q) != BigInteger.ZERO) {
            throw SakkeException("q must divide p + 1")
        }
    }

    /** Length of a field element in octets. */
    val fieldBytes: Int get() = (p.bitLength() + 7) / 8

    /** Length of a subgroup-order element in octets. */
    val orderBytes: Int get() = (q.bitLength() + 7) / 8

    /** Length of the SSV in octets. */
    val ssvBytes: Int get() = ssvBits / 8

    /**
     * A new instance is built on each read. Data class equality makes the copies compare equal.
     */
    val generator: SakkePoint get() = SakkePoint(px, py)

    private companion object {
        val THREE: BigInteger = BigInteger.valueOf(3)
        val FOUR: BigInteger = BigInteger.valueOf(4)
    }
}
