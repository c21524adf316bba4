@file:JvmName("TokenRefreshPolicyKt")

package com.minotia.android.data.auth

import kotlin.math.min

/** Refresh this early before the access token actually expires. */
const val REFRESH_SKEW_MILLIS: Long = 60_000L

/** Assumed SSO idle timeout: 30 minutes. */
const val ASSUMED_SSO_IDLE_TIMEOUT_MILLIS: Long = 30L * 60_000L

/** Default keep-alive cadence: 10 minutes. */
const val SESSION_KEEP_ALIVE_INTERVAL_MILLIS: Long = 10L * 60_000L

/** Absolute floor on the keep-alive delay, so a near-zero computed delay can never
 *  busy-loop the scheduler. */
const val MIN_KEEP_ALIVE_DELAY_MILLIS: Long = 30_000L

/**
 * How long to wait before the next keep-alive ping: the idle interval, or sooner if the
 * access token reaches [skewMillis] before its expiration earlier than that, but never less
 * than [MIN_KEEP_ALIVE_DELAY_MILLIS].
 *
 * @param nowMillis injectable clock. Defaults to wall-clock.
 */
fun keepAliveDelayMillis(
    accessTokenExpirationMillis: Long?,
    nowMillis: Long = System.currentTimeMillis(),
    skewMillis: Long = REFRESH_SKEW_MILLIS,
    idleIntervalMillis: Long = SESSION_KEEP_ALIVE_INTERVAL_MILLIS,
): Long {
    // Time left until the refresh point; it goes negative once that point has passed. Example:
    // expiry 5 min away with the 60 s skew gives 240 000 ms, below the 600 000 ms idle cadence, so
    // 240 000 wins. Expiry 2 min ago gives -180 000, which the floor raises to 30 000.
    val untilProactive = accessTokenExpirationMillis?.let { it - skewMillis - nowMillis }
        ?: idleIntervalMillis // unknown expiry: fall back to the fixed idle cadence
    // Never later than the idle cadence; the floor only guards against degenerate values.
    return min(idleIntervalMillis, untilProactive).coerceAtLeast(MIN_KEEP_ALIVE_DELAY_MILLIS)
}

/**
 * True while the session can still be used: it must hold an access token, and either it has
 * not expired or there is a refresh token to renew with.
 */
fun TokenInfo.isSessionUsable(nowMillis: Long = System.currentTimeMillis()): Boolean =
    accessToken.isNotEmpty() &&
        (refreshToken != null || !isAccessTokenExpired(nowMillis))

/**
 * True when the access token should be refreshed before it is used — i.e. it is expired or
 * within [skewMillis] of expiring. Requires a refresh token to act on.
 */
fun TokenInfo.needsProactiveRefresh(
    nowMillis: Long = System.currentTimeMillis(),
    skewMillis: Long = REFRESH_SKEW_MILLIS,
): Boolean = refreshToken != null && isAccessTokenExpired(nowMillis + skewMillis)

/**
 * Decides whether a request that was rejected with HTTP 401 should be retried with a
 * refreshed access token, or given up on ([UnauthorizedRetry.GiveUp]).
 *
 * The retry count is bounded, and a retry never reuses the token that was just rejected.
 *
 * @param failedBearerToken the Bearer token the rejected request carried; `null` when it had none.
 * @param tokenAfterRefresh the current Bearer token after refreshing, or null when none was
 *   obtained.
 * @param priorAttempts how many retries this call has already used.
 * @param maxAttempts the retry budget; exceeding it gives up.
 */
fun decideUnauthorizedRetry(
    failedBearerToken: String?,
    tokenAfterRefresh: String?,
    priorAttempts: Int,
    maxAttempts: Int = 1,
): UnauthorizedRetry = when {
    // Nothing was sent on the rejected request, so there is no credential to replace.
    failedBearerToken.isNullOrEmpty() -> UnauthorizedRetry.GiveUp
    // Checked before the tokens, so a used-up budget gives up whatever refresh returned. The
    // comparison is strict: with the default budget of 1, priorAttempts 0 and 1 both go on, and 2
    // gives up.
    priorAttempts > maxAttempts -> UnauthorizedRetry.GiveUp
    // Refresh produced nothing usable.
    tokenAfterRefresh.isNullOrEmpty() -> UnauthorizedRetry.GiveUp
    // Refresh handed back the exact token the server just rejected.
    tokenAfterRefresh == failedBearerToken -> UnauthorizedRetry.GiveUp
    else -> UnauthorizedRetry.Retry(tokenAfterRefresh)
}

/**
 * [decideUnauthorizedRetry]'s counterpart for a request sent without a Bearer token: only
 * the attempt budget and the presence of an obtained token decide.
 *
 * @param obtainedToken the Bearer token the retry would attach, or null when none was obtained.
 * @param priorAttempts how many retries this call has already used.
 * @param maxAttempts the retry budget; exceeding it gives up.
 */
fun decideUnauthenticatedRetry(
    obtainedToken: String?,
    priorAttempts: Int,
    maxAttempts: Int = 1,
): UnauthorizedRetry = when {
    // Same strict budget check as the Bearer case. With no rejected token to compare against, only
    // the budget and the token's presence remain.
    priorAttempts > maxAttempts -> UnauthorizedRetry.GiveUp
    // An empty string counts the same as no token, so Retry never carries an empty Bearer value.
    obtainedToken.isNullOrEmpty() -> UnauthorizedRetry.GiveUp
    else -> UnauthorizedRetry.Retry(obtainedToken)
}
