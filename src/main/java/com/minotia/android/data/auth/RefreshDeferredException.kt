package com.minotia.android.data.auth

// Carries the next attempt time and the verdict behind the deferral.
class RefreshDeferredException(
    val nextAttemptAtMillis: Long,
    val verdict: RefreshVerdict?,
    message: String,
) : Exception(message)
