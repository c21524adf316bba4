package com.minotia.android.data.audio

/**
 * Signed distance (a - b) treating both as unsigned 32 bit values, so it stays correct across
 * the 2^32 wrap.
 */
infix fun Long.timestampDistance(other: Long): Long {
    val mask = 0xFFFFFFFFL
    // For example, 0 timestampDistance 0xFFFFFFFF gives 1, not -4294967295.
    val diff = ((this - other) and mask) + 0x80000000L
    return (diff and mask) - 0x80000000L
}
