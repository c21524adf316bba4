package com.minotia.android.data.model

/** Outcome of a call action (decline / answer / hangup) sent to the server. */
sealed interface CallActionOutcome {
    /** Server answered success. */
    data object Done : CallActionOutcome

    /** Server refused, with the HTTP status and an optional error code. */
    data class Refused(val httpStatus: Int, val code: String?) : CallActionOutcome

    /** No usable server answer; [detail] describes the failure. */
    data class Transient(val detail: String) : CallActionOutcome

    /** The call is already over. */
    data object CallGone : CallActionOutcome
}
