package com.minotia.android.data.network

/**
 * A network interface name paired with one of its addresses.
 */
data class CandidateAddress(val interfaceName: String, val address: String)
