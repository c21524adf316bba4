package com.minotia.android.ui.scaffold

/**
 * A group as shown in the group list.
 *
 * Membership is DISPLAY data, never an authority.
 */
data class GroupSummary(
    val id: String,
    val name: String,
    val memberCount: Int? = null,
    /** Role on this group for the local subscriber; null where the server did not say. */
    val myRole: String? = null,
)
