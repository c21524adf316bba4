package com.minotia.android.data.messages

import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText

/**
 * Pure mapping of a failed message send to a calm, human sentence.
 */

/** Where a failed send came from, so the toast can teach the right move. */
enum class MessageFailure {
    NETWORK_UNREACHABLE,  // no status
    NOT_A_PARTY_TO_IT,    // 401/403
    REFUSED,              // 400
    NOT_FOUND,            // 404
    SERVER_ERROR,         // 5xx
    UNKNOWN,              // anything else
}

/** Maps a send status to its [MessageFailure]. A null status means we never reached the server. */
fun messageFailureFor(statusCode: Int?): MessageFailure = when {
    statusCode == null -> MessageFailure.NETWORK_UNREACHABLE
    // Exact codes are checked before the 5xx range. Other 4xx and any 1xx–3xx fall through to
    // UNKNOWN.
    statusCode == 400 -> MessageFailure.REFUSED
    // Both unauthenticated and forbidden mean the same thing to the user, so they share one
    // message.
    statusCode == 401 || statusCode == 403 -> MessageFailure.NOT_A_PARTY_TO_IT
    statusCode == 404 -> MessageFailure.NOT_FOUND
    statusCode in 500..599 -> MessageFailure.SERVER_ERROR
    else -> MessageFailure.UNKNOWN
}

/**
 * The localized toast/banner sentence for a failed send — R.string lookups with no Context.
 */
fun messageFailureMessage(failure: MessageFailure): UiText = when (failure) {
    MessageFailure.NETWORK_UNREACHABLE -> uiText(R.string.messages_error_unreachable)
    MessageFailure.NOT_A_PARTY_TO_IT -> uiText(R.string.messages_error_not_a_party)
    MessageFailure.REFUSED -> uiText(R.string.messages_error_refused)
    MessageFailure.NOT_FOUND -> uiText(R.string.messages_error_not_found)
    MessageFailure.SERVER_ERROR -> uiText(R.string.messages_error_server)
    // UNKNOWN falls back to the generic app error string rather than a messages-specific one.
    MessageFailure.UNKNOWN -> uiText(R.string.error_unknown)
}
