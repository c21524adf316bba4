package com.minotia.android.data.network

/**
 * An address seen on an interface but not used, and why.
 */
data class RejectedAddress(
    val interfaceName: String,
    val address: String,
    val reason: AddressRejection,
)
