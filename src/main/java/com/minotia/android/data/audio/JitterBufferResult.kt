package com.minotia.android.data.audio

/** What [JitterBuffer.offer] did with a packet. */
sealed interface JitterBufferResult {

    /** The packet is held, waiting for its turn in the sequence. */
    data object Buffered : JitterBufferResult

    /** The packet's sequence number had already been released for playout, so it arrived too late. */
    data object TooLate : JitterBufferResult

    /** A packet with this sequence number is already buffered. */
    data object Duplicate : JitterBufferResult

    /** The packet opened a new talkspurt, so anything buffered before it was discarded. */
    data object TalkspurtRestarted : JitterBufferResult
}
