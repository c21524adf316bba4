/*
 * Builds and reads the byte formats for exported loopback recordings: a 44-byte RIFF/WAVE header
 * in front of 16-bit PCM, and an encoded container made of a 24-byte header followed by
 * length-prefixed frame records. A caller joins encodedHeader with a run of encodedRecord outputs,
 * and parseEncoded reads that layout back. Container integers are big-endian, while WAV numeric
 * fields are little-endian.
 */
package com.minotia.android.data.audio

/**
 * Capture (WAV) and encoded-container byte formats for loopback recordings.
 */
object LoopbackFormat {
    /** A locally decoded view of an encoded container. */
    data class Encoded(
        val sampleRateHz: Int,
        val channelCount: Int,
        val frameMillis: Int,
        val payloadType: Int,
        val frames: List<ByteArray>,
    )

    const val WAV_HEADER_BYTES = 44
    const val ENCODED_MAGIC = "MCPTTLB1"
    const val ENCODED_HEADER_BYTES = 24 // magic(8) + sampleRate, channels, frameMillis, payloadType (u32 BE)

    /** Duration of an interleaved s16le PCM buffer, truncated to whole milliseconds. */
    fun pcmDurationMillis(pcmByteCount: Int, sampleRateHz: Int, channelCount: Int): Int {
        val bytesPerFrame = channelCount * 2
        // A zero or negative channel count or sample rate returns 0 instead of dividing by zero.
        if (bytesPerFrame <= 0 || sampleRateHz <= 0) return 0
        // The byte count is widened to Long before the multiply by 1000 so it cannot overflow.
        // Example: 9600 bytes of mono audio at 48 kHz is 4800 frames, and 4800 * 1000 / 48000
        // gives 100 ms.
        return ((pcmByteCount.toLong() / bytesPerFrame) * 1000L / sampleRateHz).toInt()
    }

    /** Wrap interleaved s16le PCM in a 44-byte RIFF/WAVE header. */
    fun toWav(pcm: ByteArray, sampleRateHz: Int, channelCount: Int): ByteArray =
        wavHeader(pcm.size, sampleRateHz, channelCount) + pcm

    fun wavHeader(pcmByteCount: Int, sampleRateHz: Int, channelCount: Int): ByteArray {
        val bitsPerSample = 16
        val byteRate = sampleRateHz * channelCount * bitsPerSample / 8
        val blockAlign = channelCount * bitsPerSample / 8
        val header = ByteArray(WAV_HEADER_BYTES)
        var o = 0
        fun ascii(s: String) { for (c in s) header[o++] = c.code.toByte() }
        fun le32(v: Int) { header[o++] = (v and 0xff).toByte(); header[o++] = ((v ushr 8) and 0xff).toByte(); header[o++] = ((v ushr 16) and 0xff).toByte(); header[o++] = ((v ushr 24) and 0xff).toByte() }
        fun le16(v: Int) { header[o++] = (v and 0xff).toByte(); header[o++] = ((v ushr 8) and 0xff).toByte() }
        // The RIFF size field is the PCM length plus 36, which is the 44 header bytes minus the 8
        // bytes of "RIFF" and this field.
        ascii("RIFF"); le32(pcmByteCount + 36); ascii("WAVE")
        // This is a 16-byte fmt chunk with format code 1 (PCM). At 48 kHz mono it gives a byteRate
        // of 96000 and a blockAlign of 2.
        ascii("fmt "); le32(16); le16(1); le16(channelCount); le32(sampleRateHz); le32(byteRate); le16(blockAlign); le16(bitsPerSample)
        ascii("data"); le32(pcmByteCount)
        return header
    }

    /** Build the encoded-container header for the negotiated codec. */
    fun encodedHeader(sampleRateHz: Int, channelCount: Int, frameMillis: Int, payloadType: Int): ByteArray {
        val header = ByteArray(ENCODED_HEADER_BYTES)
        var o = 0
        for (c in ENCODED_MAGIC) header[o++] = c.code.toByte()
        // Each value is written as four bytes, most significant first, at offsets 8, 12, 16 and
        // 20.
        for (v in intArrayOf(sampleRateHz, channelCount, frameMillis, payloadType)) {
            header[o++] = ((v ushr 24) and 0xff).toByte(); header[o++] = ((v ushr 16) and 0xff).toByte()
            header[o++] = ((v ushr 8) and 0xff).toByte(); header[o++] = (v and 0xff).toByte()
        }
        return header
    }

    /** Build one `u32 byte_length(BE) + frame` record. */
    fun encodedRecord(frame: ByteArray): ByteArray {
        // The length prefix counts only the frame bytes, not the 4-byte prefix itself.
        val out = ByteArray(4 + frame.size)
        val len = frame.size
        out[0] = ((len ushr 24) and 0xff).toByte(); out[1] = ((len ushr 16) and 0xff).toByte()
        out[2] = ((len ushr 8) and 0xff).toByte(); out[3] = (len and 0xff).toByte()
        frame.copyInto(out, 4)
        return out
    }

    /** Parse an encoded container back into frames; stops at the first incomplete record. */
    fun parseEncoded(bytes: ByteArray): Encoded? {
        if (bytes.size < ENCODED_HEADER_BYTES) return null
        for (i in ENCODED_MAGIC.indices) if (bytes[i] != ENCODED_MAGIC[i].code.toByte()) return null
        fun be32(o: Int) = ((bytes[o].toInt() and 0xff) shl 24) or ((bytes[o + 1].toInt() and 0xff) shl 16) or
            ((bytes[o + 2].toInt() and 0xff) shl 8) or (bytes[o + 3].toInt() and 0xff)
        val sampleRate = be32(8); val channels = be32(12); val frameMillis = be32(16); val payloadType = be32(20)
        // Only the sample rate and channel count are checked; frameMillis and payloadType are
        // passed through unchanged.
        if (sampleRate <= 0 || channels <= 0) return null
        val frames = ArrayList<ByteArray>()
        var o = ENCODED_HEADER_BYTES
        while (o + 4 <= bytes.size) {
            val len = be32(o); o += 4
            // A negative length or one that runs past the end ends the loop, and the frames read
            // so far are still returned. A tail shorter than 4 bytes is ignored by the loop
            // condition.
            if (len < 0 || len > bytes.size - o) break
            frames.add(bytes.copyOfRange(o, o + len)); o += len
        }
        return Encoded(sampleRate, channels, frameMillis, payloadType, frames)
    }
}
