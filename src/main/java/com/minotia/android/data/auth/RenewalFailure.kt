package com.minotia.android.data.auth

/**
 * One log line describing a token renewal the audio process asked for: "published" when
 * [facts] is null, otherwise the failure's class, cause, verdict and the facts that were present.
 */
fun renewalOutcomeLine(facts: RenewalFailureFacts?): String = buildString {
    append("TOKEN renewal asked by the audio process — ")
    if (facts == null) {
        append("published")
        // Success lines carry only the prefix and "published"; none of the failure fields below.
        return@buildString
    }
    append("FAILED: ").append(facts.exceptionClass)
    facts.causeClass?.let { append(" caused by ").append(it) }
    append(" [").append(facts.verdict).append("]")
    facts.oauthError?.takeIf { it.isNotBlank() }?.let { append(", oauth_error=").append(it) }
    if (facts.appAuthType != null || facts.appAuthCode != null) {
        append(", appauth=").append(facts.appAuthType ?: "?")
            .append("/").append(facts.appAuthCode ?: "?")
    }
    // Unlike the other optional fields, http is always written, so a missing status shows as
    // "none" rather than vanishing. Blank oauth_error and message are dropped.
    append(", http=").append(facts.httpStatus?.toString() ?: "none (AppAuth exchange, no status)")
    facts.message?.takeIf { it.isNotBlank() }?.let { append(", message=").append(it) }
}
