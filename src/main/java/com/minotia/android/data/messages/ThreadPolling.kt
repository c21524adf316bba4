package com.minotia.android.data.messages

import com.minotia.android.data.model.Message
import kotlin.ranges.coerceAtMost

/** Refresh interval for the open conversation thread. */
const val THREAD_POLL_INTERVAL_MS = 3_000L

/** Refresh interval for the conversation list. */
const val CONVERSATION_LIST_POLL_INTERVAL_MS = 10_000L

/** Upper bound on the delay between polls. */
const val MAX_POLL_BACKOFF_MS = 60_000L

/**
 * How long to wait before the next poll: the base [baseIntervalMs], doubling for each consecutive
 * failure and capped at [MAX_POLL_BACKOFF_MS].
 */
fun pollDelayMillis(baseIntervalMs: Long, consecutiveFailures: Int): Long {
    require(baseIntervalMs > 0) { "the poll interval must be positive, was $baseIntervalMs" }
    // A base above the cap is clamped even with no failures.
    if (consecutiveFailures <= 0) return baseIntervalMs.coerceAtMost(MAX_POLL_BACKOFF_MS)
    // The number of doublings is capped before shifting.
    val exponent = consecutiveFailures.coerceAtMost(MAX_BACKOFF_DOUBLINGS)
    // With a 3000 ms base, 2 failures give 12000 ms; 5 give 96000, capped at 60000.
    return (baseIntervalMs shl exponent).coerceAtMost(MAX_POLL_BACKOFF_MS)
}

/**
 * Whether a freshly fetched thread differs from what is already shown. Compares, message by
 * message, the ids, read receipts, bodies and attachment ids, not just the id list.
 */
fun threadChanged(old: List<Message>, new: List<Message>): Boolean {
    // Needed before zip, which stops at the shorter list and would miss added or dropped messages.
    if (old.size != new.size) return true
    return old.zip(new).any { (a, b) ->
        a.id != b.id ||
            a.readAt != b.readAt ||
            a.body != b.body ||
            a.attachments.map { it.id } != b.attachments.map { it.id }
    }
}

// Most doublings applied to the poll interval.
private const val MAX_BACKOFF_DOUBLINGS = 20

/**
 * The messages worth acknowledging as read: unread, not sent by [myUserId], and not among the
 * ids [alreadyRequested].
 */
fun unreadNeedingReceipt(
    messages: List<Message>,
    myUserId: String?,
    alreadyRequested: Set<String>,
): List<Message> = messages.filter {
    // Skipping already requested ids keeps each poll from asking for the same receipt again.
    it.readAt == null && it.senderId != myUserId && it.id !in alreadyRequested
}
