package com.minotia.android.data.repository

/**
 * Loaded with an empty list means no members, which is different from Failed.
 */
sealed interface MembersResult {
    /** [members] is possibly empty, never null. */
    data class Loaded(val members: List<GroupMember>) : MembersResult
    data class Failed(val detail: String) : MembersResult
}
