package com.minotia.android.data.auth

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Token supply that holds no OAuth client of its own: it only *borrows* the token the owner app
 * refreshes and writes to a file.
 *
 * [refresh] asks the owner and waits up to [ANSWER_TIMEOUT_MILLIS] for a token with a newer
 * sequence. It never performs the grant itself.
 *
 * [current] **never blocks** on that wait. A missing or soon-expiring token is answered by a
 * rate-limited ask to the owner that is not awaited, and the token in hand (or `null`) is
 * returned right away.
 */
class BorrowedTokenSupply(
    /** Reads the owner's token file; evaluated on every call. */
    private val readFile: () -> StoredToken?,
    /** Asks the token owner for its *current* token. Must return immediately. */
    private val askOwner: () -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pause: suspend (Long) -> Unit = { millis -> delay(millis) },
) : TokenSupply {

    override suspend fun current(): TokenInfo? {
        val token = read()
        if (token == null) {
            // Kick the owner rather than wait on it.
            askWithoutWaiting()
            return null
        }
        if (token.needsRenewal(now())) askWithoutWaiting()
        return token.toTokenInfo()
    }

    /**
     * Fire and forget, but **rate-limited**: one kick per [ANSWER_TIMEOUT_MILLIS].
     */
    private fun askWithoutWaiting() {
        val at = now()
        // Only the ask is rate-limited; the token is returned either way.
        if (at - lastBackgroundAskAt < ANSWER_TIMEOUT_MILLIS) return
        lastBackgroundAskAt = at
        backgroundAsks += 1
        // A failing ask is swallowed so current() still returns at once.
        runCatching { askOwner() }
    }

    @Volatile
    private var lastBackgroundAskAt = 0L

    // The mutex serializes refreshes: a caller that waited behind another re-reads first and
    // returns the token that was just written instead of asking again.
    override suspend fun refresh(minimumLifeMillis: Long): TokenInfo? = mutex.withLock {
        val beforeAsk = read()
        if (beforeAsk != null && !beforeAsk.needsRenewal(now(), minimumLifeMillis)) {
            return@withLock beforeAsk.toTokenInfo()
        }
        asksMade += 1
        // A failed ask still waits out the timeout.
        runCatching { askOwner() }
        // With no token before the ask, -1 makes any written token count as the answer, since
        // sequences here are compared as newer only.
        val answered = awaitNewerThan(beforeAsk?.sequence ?: -1L)
        if (answered != null) asksAnswered += 1
        // On timeout this is null even if an older token is still on file.
        answered?.toTokenInfo()
    }

    /** Reads the file on every call and remembers the result as [lastSeen]. */
    private fun read(): StoredToken? = readFile().also { lastSeen = it }

    private suspend fun awaitNewerThan(sequence: Long): StoredToken? {
        var waited = 0L
        // The pause comes before each read, so the first check is after 200 ms; at most 30 reads
        // in 6,000 ms.
        while (waited < ANSWER_TIMEOUT_MILLIS) {
            pause(POLL_INTERVAL_MILLIS)
            waited += POLL_INTERVAL_MILLIS
            val token = read()
            if (token != null && token.sequence > sequence) return token
        }
        return null
    }

    /** How often [refresh] asked the owner. */
    @Volatile
    var asksMade: Int = 0
        private set

    /** ...and how often the owner answered in time. */
    @Volatile
    var asksAnswered: Int = 0
        private set

    /** How often [current] asked the owner in the background instead of waiting. */
    @Volatile
    var backgroundAsks: Int = 0
        private set

    /** The token as this borrower last read it from the file. */
    @Volatile
    private var lastSeen: StoredToken? = null

    /** Sequence of the token last read, or 0 when none has been read. */
    val lastSeenSequence: Long get() = lastSeen?.sequence ?: 0L

    /** Re-reads the file so the last seen token follows the owner's writes. */
    fun onFileChanged() {
        read()
    }

    private companion object {
        /** How long [refresh] waits for the owner to answer; also the background ask interval. */
        const val ANSWER_TIMEOUT_MILLIS = 6_000L
        /** How often the file is re-read while waiting. */
        const val POLL_INTERVAL_MILLIS = 200L
    }

    private val mutex = Mutex()
}
