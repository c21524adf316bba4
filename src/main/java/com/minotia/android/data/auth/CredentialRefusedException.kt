package com.minotia.android.data.auth

/**
 * **Refresh token refused.** The stored token is dead and will be refused again
 * every cycle, however long we keep retrying, so the remedy is signing in again,
 * not waiting.
 */
class CredentialRefusedException(message: String, cause: Throwable? = null) : Exception(message, cause)
