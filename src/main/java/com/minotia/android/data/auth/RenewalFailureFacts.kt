package com.minotia.android.data.auth

data class RenewalFailureFacts(
    /** The throwable's own simple class name. */
    val exceptionClass: String,
    /** The failure's message, or null when it had none. */
    val message: String? = null,
    /** The OAuth `error` code only. */
    val oauthError: String? = null,
    /** The AppAuth `AuthorizationException` type/code integers, when the failure came through
     *  that library. */
    val appAuthType: Int? = null,
    val appAuthCode: Int? = null,
    /** The HTTP status of the failed exchange, when there was one. */
    val httpStatus: Int? = null,
    /** The class name of the cause, when the thrown exception was a wrapper. */
    val causeClass: String? = null,
) {
    /** [RefreshFailure.SESSION_ENDED] for a [SessionEndedException]; anything else is classified
     *  from the OAuth error code as a transient failure. */
    val verdict: RefreshFailure
        get() = when {
            // Matched by simple-name string, not by type: a renamed or subclassed
            // SessionEndedException no longer equals this constant and falls through to the
            // transient branch.
            exceptionClass == SESSION_ENDED_CLASS -> RefreshFailure.SESSION_ENDED
            else -> classifyRefreshFailure(oauthError, false, true)
        }

    private companion object {
        /**
         * Must stay equal to SessionEndedException's simple name for the verdict above to work.
         */
        const val SESSION_ENDED_CLASS = "SessionEndedException"
    }
}
