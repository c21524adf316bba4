package com.minotia.android.data.auth

/** Why the signed-in state ended. */
enum class SessionEndCause {
    /** The session expired. */
    EXPIRED,

    /** The user signed out. */
    SIGNED_OUT,
}
