/*
 * These verdicts pick a retry delay band and whether network return forgives backoff.
 */
package com.minotia.android.data.auth

enum class RefreshVerdict {
    TRANSIENT_RETRY,
    REFUSED_KEEP,
    SESSION_ENDED,
}
