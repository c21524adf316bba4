package com.minotia.android.data.network

/** The media plane of one exchange: a UDP socket that sends to the relay. */
interface MediaSocket {
    /** The socket's local UDP port, or null while it holds none. */
    val localPort: Int?

    /** Bind an ephemeral local port, if it does not already hold one. Returns the local port, or null if it cannot. */
    fun open(): Int?

    /** Send datagrams to [host] at [port] until told otherwise. */
    fun useRelayEndpoint(host: String?, port: Int)

    /** Send datagrams to [port] with no host given, until told otherwise. */
    fun useRelayPort(port: Int) = useRelayEndpoint(null, port)

    /**
     * Block for one datagram, filling the buffer.
     * Returns its length, [RECEIVE_TIMED_OUT] if nothing arrived in
     * [timeoutMillis], or [RECEIVE_FAILED] when receiving failed.
     */
    fun receive(into: ByteArray, timeoutMillis: Int): Int

    /** Returns false when the datagram could not be sent. */
    fun send(datagram: ByteArray): Boolean

    /** Release the local port. */
    fun close()

    /**
     * Both markers are negative, so neither can be mistaken for a datagram length; an empty
     * datagram returns 0.
     */
    companion object {
        const val RECEIVE_TIMED_OUT = -1

        // Kept apart from the timeout value so a caller can tell silence from a failed receive.
        const val RECEIVE_FAILED = -2
    }
}
