package com.minotia.android.data.network

import com.minotia.android.data.auth.UnauthorizedRetry
import com.minotia.android.data.auth.decideUnauthenticatedRetry
import com.minotia.android.data.auth.decideUnauthorizedRetry
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Re-authenticates once on an HTTP 401 from a token-protected request.
 *
 * For an **authenticated** attempt whose request carried `Authorization`, this
 * asks the token source for a token after the rejection and retries with it.
 * For an **unauthenticated** attempt — the first request had no `Authorization`
 * at all — this obtains a token and retries so the 401 is resolved within a
 * single request instead of being handed back to the caller.
 *
 * The retry decision is made by [decideUnauthorizedRetry] / [decideUnauthenticatedRetry].
 * [attemptCount] derives how many round-trips have already happened from OkHttp's
 * `priorResponse` chain, bounding the retry to one.
 */
class TokenRefreshAuthenticator(private val tokenSource: RestTokenSource) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A header without the "Bearer " prefix passes through whole; a missing header gives null,
        // and an empty token is treated like no token sent.
        val presentedBearer =
            response.request.header(AUTHORIZATION)?.removePrefix(BEARER_PREFIX)
        // 1 means the original request got this 401; 2 means the single retry was rejected too.
        val attempt = attemptCount(response)
        // Hard stop: never retry more than once.
        if (attempt > 1) return null

        // Branches on whether a token was sent, because a rejected token is passed to the source
        // so it can return a different one.
        return if (presentedBearer.isNullOrEmpty()) {
            // No token was sent yet — obtain one and retry rather than returning 401.
            val result = decideUnauthenticatedRetry(
                runBlocking { tokenSource.tokenAfterUnauthenticated() },
                attempt,
            )
            // GiveUp returns null, which makes OkHttp hand this 401 back to the caller.
            when (result) {
                is UnauthorizedRetry.GiveUp -> null
                is UnauthorizedRetry.Retry -> response.request.newBuilder()
                    .header(AUTHORIZATION, BEARER_PREFIX + result.bearerToken)
                    .build()
            }
        } else {
            // A token was presented and was rejected — get a fresh one and retry.
            val result = decideUnauthorizedRetry(
                presentedBearer,
                runBlocking { tokenSource.tokenAfterUnauthorized(presentedBearer) },
                attempt,
            )
            when (result) {
                is UnauthorizedRetry.GiveUp -> null
                is UnauthorizedRetry.Retry -> response.request.newBuilder()
                    .header(AUTHORIZATION, BEARER_PREFIX + result.bearerToken)
                    .build()
            }
        }
    }

    /** Number of round-trips so far (1 = the original request). */
    private fun attemptCount(response: Response): Int {
        // Example: original request 401, retry 401 gives one prior response, so the count is 2 and
        // the caller stops.
        var count = 1
        var prior: Response? = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        const val AUTHORIZATION = "Authorization"
        /**
         * The trailing space separates scheme from token, both when building and when stripping
         * the header.
         */
        const val BEARER_PREFIX = "Bearer "
    }
}
