package com.minotia.android.data.network

/** Diagnostic label for which rule decided the source address pick. */
enum class AddressChoice {
    /** The address the OS actually routes toward the endpoint. */
    PROBED_ROUTE,

    /** The address on the same subnet as one of our nearby Wi-Fi Direct relays. */
    SAME_SUBNET_AS_RELAY,

    /** The address on the interface the runtime says the client is currently on. */
    ACTIVE_NETWORK,

    /** Only one address survived screening. */
    ONLY_REMAINING_CANDIDATE,

    /** The first remaining address. */
    FIRST_REMAINING_CANDIDATE,

    /** No address was usable at all. */
    NONE,
}
