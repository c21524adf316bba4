package com.minotia.android.data.network

import com.minotia.android.data.auth.TokenClaims

/**
 * What the Authorization header actually contains on service calls, recorded so that "the server
 * denied us" can be answered with evidence.
 *
 * It keeps the **claims** parsed from the token, not the token string itself.
 */
object AuthHeaderAudit {
    // Volatile so that readers on other threads see recent values.
    @Volatile var lastAttached: TokenClaims? = null
        private set

    /** Requests sent with no Authorization header at all. */
    @Volatile var sentUnauthenticated: Int = 0
        private set

    /** How many requests were recorded, so the counts above have a denominator. */
    @Volatile var requestsObserved: Int = 0
        private set

    @Volatile var unauthorizedResponses: Int = 0
        private set

    /**
     * Every failed response (status >= 400) recorded, whatever its status. Unlike
     * [unauthorizedResponses] this is not just 401s.
     */
    @Volatile var failedResponses: Int = 0
        private set

    /** The status of the most recent failed response, so it can be read back at a glance. */
    @Volatile var lastFailureStatus: Int? = null
        private set

    /** The request path that most recently failed, to tie the status to an endpoint. */
    @Volatile var lastFailurePath: String? = null
        private set

    /**
     * The first up-to-MAX_BODY_CHARS characters of the most recent failed response body, trimmed,
     * and omitted when empty.
     */
    @Volatile var lastFailureBody: String? = null
        private set

    /** The request path that most recently returned 401. */
    @Volatile var lastUnauthorizedPath: String? = null
        private set

    /**
     * The first up-to-MAX_BODY_CHARS characters of the most recent 401 response body, if any.
     */
    @Volatile var lastUnauthorizedBody: String? = null
        private set

    /** Record what is about to be sent. A null/empty token is a *finding*, so it is counted, not dropped. */
    @Synchronized
    fun recordAttached(token: String?) {
        // Counted before the token check, so this total includes the requests sent without a
        // token.
        requestsObserved++
        if (token.isNullOrEmpty()) {
            sentUnauthenticated++
            return
        }
        // Only a non-empty token replaces this, so a request without a token keeps the previous
        // claims.
        lastAttached = TokenClaims.from(token)
    }

    /**
     * Record a response so a service refusal can be traced to the request that caused it. Only
     * statuses >= 400 are recorded; anything below is ignored. [body] is trimmed, truncated to
     * [MAX_BODY_CHARS] and omitted when empty.
     */
    @Synchronized
    fun recordResponse(path: String, code: Int, body: String?) {
        if (code < 400) return
        // Trimmed before truncation; for example, a body of only whitespace becomes null, and a
        // 600-character body keeps its first 512.
        val trimmed = body?.trim()?.take(MAX_BODY_CHARS)?.takeIf { it.isNotEmpty() }
        failedResponses++
        lastFailureStatus = code
        lastFailurePath = path
        // Assigned even when null, so an empty body clears the text left by an earlier failure
        // instead of pairing it with the new status.
        lastFailureBody = trimmed
        // A 401 updates the general failure fields as well as its own.
        if (code == 401) {
            unauthorizedResponses++
            lastUnauthorizedPath = path
            lastUnauthorizedBody = trimmed
        }
    }

    /** Clears every recorded figure. */
    fun reset() {
        lastAttached = null
        requestsObserved = 0
        sentUnauthenticated = 0
        unauthorizedResponses = 0
        lastUnauthorizedPath = null
        lastUnauthorizedBody = null
        failedResponses = 0
        lastFailureStatus = null
        lastFailurePath = null
        lastFailureBody = null
    }

    /**
     * One human-readable paragraph for the operator log.
     */
    fun summary(expectedIssuer: String, nowMillis: Long): String {
        val claims = lastAttached
        return buildString {
            when {
                claims == null && requestsObserved == 0 ->
                    append("no request has been made from this process yet, so there is nothing to report")

                // Requests were recorded, but none left claims behind.
                claims == null ->
                    append(
                        "$sentUnauthenticated of $requestsObserved request(s) went out with NO " +
                            "Authorization header",
                    )

                else -> {
                    append(claims.summary(expectedIssuer, nowMillis))
                    if (sentUnauthenticated > 0) {
                        append("; $sentUnauthenticated of $requestsObserved sent with no token")
                    }
                }
            }
            // This part and the failure part are appended whichever branch ran above, each
            // beginning with "; ".
            if (unauthorizedResponses > 0) {
                append("; $unauthorizedResponses x 401")
                lastUnauthorizedPath?.let { append(", last on $it") }
            }
            // For example, with 3 failures the last being 403 on /groups, this gives "; 3 failed
            // response(s), last 403 on /groups".
            if (failedResponses > 0) {
                append("; $failedResponses failed response(s)")
                lastFailureStatus?.let { code -> append(", last $code") }
                lastFailurePath?.let { path -> append(" on $path") }
                // The body is the service's own error text. Omitted when it is empty.
                lastFailureBody?.let { body -> append("\n  service said: $body") }
            } else if (requestsObserved > 0) {
                // Reached only with no failures; with no requests at all, nothing more is added.
                append("; no failed responses out of $requestsObserved request(s)")
            }
        }
    }

    // Longest failure body kept, in characters.
    const val MAX_BODY_CHARS = 512
}
