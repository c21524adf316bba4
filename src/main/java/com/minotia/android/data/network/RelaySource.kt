package com.minotia.android.data.network

/**
 * Where a [RelayEndpoint]'s host came from.
 */
enum class RelaySource { LEARNED, BUILT_IN }
