package com.minotia.android.ui.members

/**
 * The Members tab's view of its listed group. It distinguishes a group that is still loading from
 * one that has no members and one whose roster could not be read.
 */
sealed interface MembersViewState {
    /** No load has resolved yet. */
    data object Loading : MembersViewState

    /** The member roster has no members. */
    data object Empty : MembersViewState

    /** The roster is available; [rows] are already deduped and ordered. */
    data class Loaded(val rows: List<MemberRowModel>) : MembersViewState

    /** The roster could not be read. */
    data object Failed : MembersViewState
}
