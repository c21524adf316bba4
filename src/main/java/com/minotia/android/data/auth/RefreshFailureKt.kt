/*
 * Turns a refresh failure's inputs into a RefreshFailure, then into a RefreshVerdict for a
 * credential path.
 */
@file:JvmName("RefreshFailureKt")

package com.minotia.android.data.auth

private val TERMINAL_OAUTH_ERRORS = setOf(
    "invalid_grant",
    "invalid_client",
    "unauthorized_client",
    "invalid_request",
)

// A missing refresh token ends the session; a network failure is transient whatever error came with it.
fun classifyRefreshFailure(
    oauthError: String?,
    isNetworkFailure: Boolean,
    hasRefreshToken: Boolean,
): RefreshFailure {
    if (!hasRefreshToken) return RefreshFailure.SESSION_ENDED
    if (isNetworkFailure) return RefreshFailure.TRANSIENT
    // Trimming and lowercasing lets " Invalid_Grant " match, while a null or blank error stays
    // TRANSIENT.
    val oauth = oauthError?.trim()?.lowercase()
    return if (!oauth.isNullOrEmpty() && oauth in TERMINAL_OAUTH_ERRORS) RefreshFailure.SESSION_ENDED
    else RefreshFailure.TRANSIENT
}

fun refreshVerdict(
    failure: RefreshFailure,
    path: CredentialPath,
): RefreshVerdict = when (failure) {
    RefreshFailure.TRANSIENT -> RefreshVerdict.TRANSIENT_RETRY
    // For SESSION_ENDED the path decides, and a path that keeps credentials on refusal gets
    // REFUSED_KEEP instead.
    RefreshFailure.SESSION_ENDED ->
        if (path.keepsCredentialsOnRefusal) RefreshVerdict.REFUSED_KEEP else RefreshVerdict.SESSION_ENDED
}
