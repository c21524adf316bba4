package com.minotia.android.data.auth

/**
 * The *kind* of a refresh token (its type claim), read **without** verifying the
 * signature.
 */
enum class GrantKind {
    /** `Offline` — what an offline client scope mints. Survives the wall. */
    OFFLINE,
    /** `Refresh` — an *online* grant. Dies at `ssoSessionMaxLifespan`, however it was minted. */
    ONLINE,
    /** No usable refresh token stored. */
    NONE,
    /** A refresh token we could not read. Treat as online: that is the safe failure direction. */
    UNREADABLE,
    ;

    /** True if this grant survives the ten-hour wall (only an offline grant does). */
    val survivesLongShift: Boolean get() = this == OFFLINE

    /** True if this grant will silently die on an unwatched handset at the wall. */
    val needsReEnrolment: Boolean get() = this == ONLINE

    /** One line for the like-for-like diagnostic log — names the kind, never the token value. */
    val summary: String get() = when (this) {
        OFFLINE -> "offline (survives the SSO session; 30-day idle)"
        // Loud on purpose: this is the handset that will die at the wall and
        // leave the operator with a green screen.
        ONLINE -> "online (dies at ssoSessionMaxLifespan — RE-ENROL THIS HANDSET)"
        NONE -> "none (no refresh token stored — signed out)"
        UNREADABLE -> "UNREADABLE (a refresh token that is not a readable JWT)"
    }
}
