@file:JvmName("PacketLossConcealmentKt")

package com.minotia.android.data.audio

/** Decode little-endian 16-bit PCM bytes into compute-friendly samples. */
fun ByteArray.toPcmSamples(): ShortArray {
    // An odd trailing byte is dropped.
    val count = size / 2
    // The low byte is masked so its sign does not spread. The high byte keeps its sign, so the
    // result is a signed sample.
    return ShortArray(count) { i ->
        ((this[i * 2].toInt() and 0xFF) or (this[i * 2 + 1].toInt() shl 8)).toShort()
    }
}

/** Encode samples back to little-endian 16-bit PCM bytes. */
fun ShortArray.toPcmBytes(): ByteArray {
    val out = ByteArray(size * 2)
    for (i in indices) {
        val value = this[i].toInt()
        out[i * 2] = (value and 0xFF).toByte()
        out[i * 2 + 1] = ((value shr 8) and 0xFF).toByte()
    }
    return out
}
