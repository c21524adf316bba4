package com.minotia.android.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * Resolves which of this device's local addresses to advertise.
 *
 * The gathering here is platform glue. The decision itself — which
 * interface to prefer, whether a route-probed answer is usable — lives
 * in the pure [selectLocalAddress]; this class only collects the raw
 * material to hand it.
 */
object LocalAddressResolver {
    private const val TAG = "MinotiaLocalAddress"

    /**
     * Works out the address to advertise for a connection towards
     * [relayHost]:[relayPort].
     */
    fun resolve(context: Context?, relayHost: String, relayPort: Int): LocalAddressSelection =
        selectLocalAddress(
            interfaces = snapshotInterfaces(),
            probedAddress = probeRouteTowards(relayHost, relayPort),
            activeNetworkAddresses = activeNetworkAddresses(context),
            relayAddress = relayHost,
        )

    /**
     * Asks the operating system which source address it would use towards
     * the relay, without sending anything: a UDP socket only learns its
     * local address when it is connected, and no datagram ever leaves.
     */
    fun probeRouteTowards(relayHost: String, relayPort: Int): String? =
        runCatching {
            DatagramSocket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getByName(relayHost), relayPort))
                socket.localAddress
                    ?.takeIf { it is Inet4Address }
                    ?.hostAddress
                    ?.takeIf(::isUsableProbeResult)
            }
        }.onFailure { error ->
            Log.w(TAG, "could not probe the route to the relay", error)
        }.getOrNull()

    fun snapshotInterfaces(): List<InterfaceSnapshot> =
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence().map { networkInterface ->
                InterfaceSnapshot(
                    name = networkInterface.name ?: "?",
                    isUp = runCatching { networkInterface.isUp }.getOrDefault(false),
                    isLoopback = runCatching { networkInterface.isLoopback }.getOrDefault(false),
                    isVirtual = runCatching { networkInterface.isVirtual }.getOrDefault(false),
                    ipv4Addresses = networkInterface.inetAddresses.asSequence()
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { it.hostAddress }
                        .toList(),
                )
            }.toList()
        }.onFailure { error ->
            Log.w(TAG, "could not enumerate the network interfaces", error)
        }.getOrDefault(emptyList())

    /**
     * The IPv4 addresses the system itself has attached to its active network.
     */
    fun activeNetworkAddresses(context: Context?): List<String> {
        if (context == null) return emptyList()
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()

        return runCatching {
            val linkAddresses = manager.activeNetwork
                ?.let { manager.getLinkProperties(it) }
                ?.linkAddresses
                ?: return@runCatching emptyList()
            linkAddresses.mapNotNull { it.address as? Inet4Address }.mapNotNull { it.hostAddress }
        }.onFailure { error ->
            Log.w(TAG, "could not read the active network's addresses", error)
        }.getOrDefault(emptyList())
    }
}
