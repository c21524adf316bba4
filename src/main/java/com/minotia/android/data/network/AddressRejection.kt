package com.minotia.android.data.network

/** Why an address was ruled out. */
enum class AddressRejection {
    INTERFACE_DOWN,
    LOOPBACK,
    VIRTUAL,
    WIFI_DIRECT_INTERFACE,
    HOTSPOT_INTERFACE,
    /**
     * Unlike WIFI_DIRECT_INTERFACE, this reason concerns the address's subnet rather than its
     * interface.
     */
    WIFI_DIRECT_SUBNET,
    LINK_LOCAL,
}
