package com.minotia.android.data.auth

/**
 * The kind of grant a refresh token represents — and whether it can die at the
 * ten-hour wall at all.
 *
 * The client id alone cannot tell: the same client can mint both an offline and an
 * online grant. Whether a handset survives the wall is a property of the **issued
 * grant**, so that is what gets read.
 */
fun grantKindOf(refreshToken: String?): GrantKind {
    if (refreshToken.isNullOrEmpty()) return GrantKind.NONE
    val type = TokenClaims.from(refreshToken)?.type ?: return GrantKind.UNREADABLE
    return when {
        type.equals("Offline", ignoreCase = true) -> GrantKind.OFFLINE
        type.equals("Refresh", ignoreCase = true) -> GrantKind.ONLINE
        // Anything else is NOT treated as offline.
        // The failure direction of guessing "fine" is discovering the wall in the field.
        else -> GrantKind.UNREADABLE
    }
}
