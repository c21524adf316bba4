@file:JvmName("RelayEndpointKt")

package com.minotia.android.data.network

/**
 * Prefer where the service told us; fall back to where this APK was built to send.
 *
 * `null` and an empty or blank host both mean *not told* — they are the same instruction.
 */
fun resolveRelayEndpoint(learnedHost: String?, builtInHost: String): RelayEndpoint {
    // A whitespace-only host counts as not told. A learned host is used trimmed, while the
    // built-in host is used as given.
    val learned = learnedHost?.trim().orEmpty()
    return if (learned.isNotEmpty()) {
        RelayEndpoint(learned, RelaySource.LEARNED)
    } else {
        RelayEndpoint(builtInHost, RelaySource.BUILT_IN)
    }
}
