package com.minotia.android.data.auth

// Failure classes for a token refresh; refreshVerdict maps them, per credential path, to a retry verdict.
enum class RefreshFailure {
    /** Worth retrying later: network trouble or an OAuth error that is not terminal. */
    TRANSIENT,

    /** No refresh token, or the authorization server answered with a terminal OAuth error. */
    SESSION_ENDED,
}
