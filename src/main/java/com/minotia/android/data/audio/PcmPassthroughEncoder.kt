package com.minotia.android.data.audio

/**
 * An [AudioEncoder] that passes PCM through unchanged.
 *
 * Each PCM frame is copied through verbatim under the dev PCM wire format
 * ([AudioWireFormat.PCM_L16_DEV]), so no native codec is needed.
 */
class PcmPassthroughEncoder : AudioEncoder {

    override val wireFormat: AudioWireFormat = AudioWireFormat.PCM_L16_DEV

    /**
     * This encoder never reports a failure.
     */
    override val failureReason: String? = null

    /**
     * A copy, one frame in and one packet out, so the caller reusing pcmFrame cannot alter a
     * packet already returned.
     */
    override fun encode(pcmFrame: ByteArray): List<ByteArray> = listOf(pcmFrame.copyOf())

    override fun release() = Unit
}
