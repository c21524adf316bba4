package com.minotia.android.data.network

/**
 * Where a relay client sends media, and where that answer came from.
 *
 * [source] distinguishes the two cases a field operator needs to tell apart, because they are fixed
 * in opposite places:
 *
 * - [RelaySource.LEARNED] — the service sent an address, so rotating the relay is a **server** change
 *   and the fix goes there.
 * - [RelaySource.BUILT_IN] — the service sent nothing, so the app fell back to the address baked
 *   into this APK at build time. Changing the server changes nothing: this client keeps sending to
 *   that address until it is rebuilt against a new one — see [resolveRelayEndpoint].
 */
data class RelayEndpoint(val host: String, val source: RelaySource) {
    /**
     * Operator-facing wording, and the word that matters in it is *where* — not what the address is.
     */
    val summary: String
        get() = when (source) {
            // Both forms lead with the host. Only the parenthetical tells the operator whether a
            // server change or a rebuild moves it.
            RelaySource.LEARNED -> "$host (learned from the register response)"
            RelaySource.BUILT_IN -> "$host (built into this APK — the service sent no relay_host)"
        }
}
