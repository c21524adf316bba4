package com.minotia.android.data.network

import com.minotia.android.data.AppConfig
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * [MediaSocket] backed by a java.net UDP socket. Binds an ephemeral local port on
 * open, re-targets its remote endpoint when a changed relay host is reported, and
 * uses socket timeouts for bounded receives.
 */
internal class UdpMediaSocket(
    private val host: String = AppConfig.MEDIA_RELAY_HOST,
    private var port: Int = AppConfig.MEDIA_RELAY_UDP_PORT,
) : MediaSocket {
    private var socket: DatagramSocket? = null
    private var address: InetAddress? = null
    private var activeHost: String = host

    override val localPort: Int?
        get() = socket?.localPort

    override fun open(): Int? = runCatching {
        val s = DatagramSocket()
        socket = s
        address = InetAddress.getByName(activeHost)
        s.localPort
    }.getOrNull()

    override fun useRelayEndpoint(host: String?, port: Int) {
        // The port is taken even when the host is blank, unchanged or unresolvable.
        this.port = port
        val trimmed = host?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (trimmed == activeHost) return
        // If lookup fails, the previous host and address stay, so a later report of the same host
        // is tried again.
        val resolved = runCatching { InetAddress.getByName(trimmed) }.getOrNull() ?: return
        activeHost = trimmed
        address = resolved
    }

    override fun send(datagram: ByteArray): Boolean {
        val s = socket ?: return false
        val addr = address ?: return false
        return try {
            s.send(DatagramPacket(datagram, datagram.size, addr, port))
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Returns the received length, -1 on timeout, or -2 when closed or on I/O failure. */
    override fun receive(into: ByteArray, timeoutMillis: Int): Int {
        val s = socket ?: return -2
        return try {
            // A timeout of 0 waits with no limit.
            s.soTimeout = timeoutMillis
            val packet = DatagramPacket(into, into.size)
            s.receive(packet)
            // Can be shorter than the buffer; a larger datagram is cut to the buffer size.
            packet.length
        } catch (e: SocketTimeoutException) {
            -1
        } catch (e: IOException) {
            -2
        }
    }

    override fun close() {
        socket?.close()
        // Cleared so send returns false and receive returns -2 after close.
        socket = null
        address = null
    }
}
