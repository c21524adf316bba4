package com.minotia.android.data.audio

/**
 * Decodes received wire frames into 16-bit PCM for the speaker.
 *
 * [decode] is called per received frame; [decodeFec] conceals a lost frame and by default yields no
 * audio.
 */
interface AudioDecoder {
    /** Decodes a real frame into PCM. */
    fun decode(frame: ByteArray): ByteArray

    /** Concealment for a lost frame: [nextFrame] is the packet that followed the gap. Returns no
     *  samples unless an implementation supports it. */
    fun decodeFec(nextFrame: ByteArray): ByteArray = ByteArray(0)

    /** Resets the decoder between talkspurts. */
    fun flush()

    /** Releases native decoder resources. */
    fun release()
}
