package com.minotia.android.data.network

import com.minotia.android.data.auth.TokenInfo
import com.minotia.android.data.auth.TokenSupply

/** Minimum token life, in milliseconds, a handshake token should have left. */
private const val MIN_HANDSHAKE_TOKEN_MILLIS = 240_000L

/**
 * Supplies the access token to present on the MINOTIA control socket's connect request, and tells the
 * transport how much token life was available in the handshake.
 *
 * Every open asks the supply afresh: it first tries to renew the token, and falls back to the token
 * currently held when renewal fails.
 */
class HandshakeTokenSource(
    private val supply: TokenSupply,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** What goes into the handshake, and the life the store had on hand when it was asked. */
    data class Handshake(
        val accessToken: String,
        val leftMillis: Long?,
        val fullLife: Boolean,
        val fromSupply: Boolean,
    )

    /** Number of times a token was requested for a reopen. */
    @Volatile
    var reopens: Int = 0
        private set

    /** Reopens whose token had less than the minimum handshake life left. */
    @Volatile
    var reopensBelowFullLife: Int = 0
        private set

    /**
     * The token this open sends, renewed against the store when possible.
     *
     * Returns `null` when neither a renewed nor a current non-empty access token is available.
     */
    suspend fun tokenForReopen(): Handshake? {
        // Counted before any lookup, so opens that end up returning null still add to this count.
        reopens += 1
        // Any failure to renew is swallowed here so the current token can still be tried.
        val renewed: TokenInfo? = runCatching { supply.refresh(MIN_HANDSHAKE_TOKEN_MILLIS) }.getOrNull()
        // A throwing or empty current() also yields null, meaning no token for this open.
        val info: TokenInfo = renewed ?: runCatching { supply.current() }.getOrNull() ?: return null
        val held = info.accessToken
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        val left = info.accessTokenExpirationMillis
            ?.let { it - now() }
        // An unknown expiry counts as full life. If expiry is 100_000 ms away, left is 100_000,
        // which is below 240_000, so the open counts as below full life. An expired token gives a
        // negative left.
        val fullLife = left == null || left >= MIN_HANDSHAKE_TOKEN_MILLIS
        if (!fullLife) reopensBelowFullLife += 1

        return Handshake(
            accessToken = held,
            leftMillis = left,
            fullLife = fullLife,
            fromSupply = renewed != null,
        )
    }

    /** The trace line describing the token used for an open, with the reopen counters. */
    fun traceLine(handshake: Handshake?): String {
        if (handshake == null) return "HANDSHAKE token: none (no session in hand)"
        val left = handshake.leftMillis
            ?.let { "${it / 1000}s" }
            ?: "unknown"
        return buildString {
            append("HANDSHAKE token: left=").append(left)
            append(if (handshake.fullLife) " full-life" else " BELOW FULL LIFE")
            append(if (handshake.fromSupply) " (renewed for this open)" else " (token in hand; renewal unavailable)")
            // Counters are read at trace time and may include opens made after this handshake.
            append(" reopens=").append(reopens)
            append(" belowFullLife=").append(reopensBelowFullLife)
        }
    }
}
