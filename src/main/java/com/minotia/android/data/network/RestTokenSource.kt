/*
 * Supplies REST access tokens from TokenSupply and refreshes through it when a token needs
 * proactive refresh or a request was rejected. Every refresh path runs under one mutex, so
 * concurrent callers queue and re-read the stored token before refreshing. Exceptions from
 * current() or refresh() are swallowed and yield null or an older token.
 */
package com.minotia.android.data.network

import com.minotia.android.data.auth.TokenInfo
import com.minotia.android.data.auth.TokenSupply
import com.minotia.android.data.auth.needsProactiveRefresh
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coalesces REST access-token use and refresh around [TokenSupply] so concurrent
 * callers reuse one refresh result instead of all refreshing independently.
 */
class RestTokenSource(private val tokens: TokenSupply) {
    private val refreshMutex = Mutex()

    suspend fun tokenForRequest(): String? {
        val info: TokenInfo = runCatching { tokens.current() }.getOrNull() ?: return null
        if (!info.needsProactiveRefresh()) {
            return info.accessToken.takeIf { it.isNotEmpty() }
        }
        return refreshMutex.withLock {
            // Re-read after locking, since a caller that held the lock may already have refreshed.
            runCatching { tokens.current() }.getOrNull()?.let { fresh ->
                if (!fresh.needsProactiveRefresh()) {
                    return@withLock fresh.accessToken.takeIf { it.isNotEmpty() }
                }
            }
            // If refresh fails, this falls back to the token read before locking, and an empty
            // token becomes null.
            val refreshed = runCatching { tokens.refresh() }.getOrNull()
            (refreshed?.accessToken ?: info.accessToken).takeIf { it.isNotEmpty() }
        }
    }

    suspend fun tokenAfterUnauthorized(failedToken: String?): String? = refreshMutex.withLock {
        val stored = runCatching { tokens.current() }.getOrNull()?.accessToken
        // A stored token differing from the rejected one, e.g. "b" versus failed "a", counts as
        // already refreshed.
        if (!stored.isNullOrEmpty() && stored != failedToken) {
            return@withLock stored
        }
        runCatching { tokens.refresh() }.getOrNull()?.accessToken
    }

    /**
     * Prefers the token from [TokenSupply.current] before another remote refresh.
     */
    suspend fun tokenAfterUnauthenticated(): String? = refreshMutex.withLock {
        val fromMemory = runCatching { tokens.current() }.getOrNull()?.accessToken
        // Any non-empty stored token is returned, even one the server just rejected.
        if (!fromMemory.isNullOrEmpty()) {
            return@withLock fromMemory
        }
        runCatching { tokens.refresh() }.getOrNull()?.accessToken?.takeIf { it.isNotEmpty() }
    }
}
