package com.minotia.android.data.messages

/**
 * One conversation the user takes part in.
 *
 * @param key the conversation keying.
 * @param recipientType whom an outbound message posts to.
 * @param recipientId the id of the recipient an outbound message posts to.
 * @param title what the list shows.
 * @param isOwnInbox whether this is the caller's own user inbox.
 */
data class Conversation(
    val key: String,
    val recipientType: RecipientType,
    val recipientId: String,
    val title: String,
    val isOwnInbox: Boolean,
)
