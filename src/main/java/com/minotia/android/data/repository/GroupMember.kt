package com.minotia.android.data.repository

/**
 * A member of a group.
 *
 * [displayName] is the member's functional alias, not the raw [userId]. `null` means no alias
 * was given.
 */
data class GroupMember(
    val userId: String,
    val role: String,
    val displayName: String? = null,
)
