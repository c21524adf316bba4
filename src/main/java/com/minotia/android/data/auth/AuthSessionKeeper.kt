package com.minotia.android.data.auth

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the stored session alive in the background: waits until the access token is due for renewal, then refreshes
 * it. Only the holder of [lease] runs the loop; any other keeper parks until it is cancelled.
 */
class AuthSessionKeeper(
    private val currentToken: suspend () -> TokenInfo?,
    private val refresh: suspend () -> TokenInfo?,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val nextAttemptAtMillis: () -> Long = { RefreshGate.nextAttemptAtMillis },
    private val pause: suspend (Long) -> Unit = { waitOrNudge(it) },
    private val lease: KeeperLease = KeeperLease.process,
) {
    @Volatile
    var attempts: Int = 0
        private set

    @Volatile
    var failures: Int = 0
        private set

    @Volatile
    var consecutiveFailures: Int = 0
        private set

    @Volatile
    var lastDelayMillis: Long = 0L
        private set

    /** True when another keeper holds the lease and this one is idle until cancelled. */
    @Volatile
    var parked: Boolean = false
        private set

    suspend fun run() {
        // Holding no lease means parking for good; awaitCancellation never returns, so only a
        // keeper that acquired the lease reaches the finally that releases it.
        if (!lease.acquire()) {
            parked = true
            awaitCancellation()
        }
        try {
            loop()
        } finally {
            lease.release()
        }
    }

    private suspend fun loop() {
        // Whether the previous refresh attempt failed, so the next wait follows the retry schedule.
        var failed = false
        while (true) {
            if (!coroutineContext.isActive) return
            val info = runCatching { currentToken() }.getOrNull()
            val delayMillis = when {
                // No session: look again in ten minutes.
                info == null -> 600_000L
                failed -> retryDelayMillis()
                else -> keepAliveDelayMillis(info.accessTokenExpirationMillis, nowMillis())
            }
            lastDelayMillis = delayMillis
            pause(delayMillis)
            // The token is read again after the pause because it may have been replaced or cleared
            // while waiting; with no session, nothing is refreshed.
            val latest = runCatching { currentToken() }.getOrNull() ?: continue
            // Without a refresh token there is nothing to renew, so the retry schedule is dropped
            // too.
            if (latest.refreshToken == null) {
                failed = false
                continue
            }
            attempts++
            try {
                // Success means only that no exception was thrown; the returned token is not used.
                refresh()
                consecutiveFailures = 0
                failed = false
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of counting as a failed refresh.
                throw e
            } catch (e: Exception) {
                failures++
                consecutiveFailures++
                failed = true
            }
        }
    }

    // For example, a next attempt 30 s away gives 30_000; one already past gives 1_000; anything
    // above MAX_RETRY_DELAY_MILLIS is capped.
    private fun retryDelayMillis(): Long =
        (nextAttemptAtMillis() - nowMillis()).coerceIn(MIN_RETRY_DELAY_MILLIS, MAX_RETRY_DELAY_MILLIS)

    companion object {
        const val MIN_RETRY_DELAY_MILLIS: Long = 1_000L
        val MAX_RETRY_DELAY_MILLIS: Long = RefreshRetryPolicy.maxDelayMillis(RefreshVerdict.REFUSED_KEEP)

        // Conflated, so many nudges sent before a wait collapse into one wake-up.
        private val nudges = Channel<Unit>(Channel.CONFLATED)

        /** Wakes a keeper that is pausing so it checks the token now. */
        fun nudge() {
            nudges.trySend(Unit)
        }

        /** Waits [millis] or until [nudge] is called, whichever comes first. Earlier nudges are dropped. */
        internal suspend fun waitOrNudge(millis: Long) {
            // Drops a nudge left over from before this wait so it cannot end the wait early.
            nudges.tryReceive()
            withTimeoutOrNull(millis) { nudges.receive() }
        }
    }
}
