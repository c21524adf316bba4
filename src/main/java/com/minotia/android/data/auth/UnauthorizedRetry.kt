package com.minotia.android.data.auth

/** What to do after a request was rejected with HTTP 401. */
sealed interface UnauthorizedRetry {
    /** Re-issue the request carrying [bearerToken]. */
    data class Retry(val bearerToken: String) : UnauthorizedRetry

    /** Do not retry — surface the 401 to the caller unchanged. */
    data object GiveUp : UnauthorizedRetry
}
