package com.minotia.android.data.crypto

import java.math.BigInteger

/** Unsigned big-endian encoding of [value], left-padded with zero octets to [width]. */
fun fixedWidth(value: BigInteger, width: Int): ByteArray {
    val raw = value.toByteArray() // big-endian, may carry a leading sign 0x00
    // Only the single sign octet is dropped. For example, 255 encodes as 00 FF, which becomes FF.
    val trimmed = if (raw.size > 1 && raw[0].toInt() == 0) raw.copyOfRange(1, raw.size) else raw
    // An oversized value throws instead of being truncated.
    if (trimmed.size > width) throw SakkeException("value does not fit in $width octets")
    return ByteArray(width - trimmed.size) + trimmed
}
