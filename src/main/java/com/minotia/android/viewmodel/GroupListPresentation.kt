package com.minotia.android.viewmodel

import com.minotia.android.R
import com.minotia.android.data.model.Group
import com.minotia.android.data.repository.GroupsSnapshot
import com.minotia.android.data.repository.NotSignedIn
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import com.minotia.android.viewmodel.GroupListViewModel.GroupListUiState as UiState

/**
 * Pure state transitions behind [GroupListViewModel].
 *
 * A failed load keeps the last-loaded list on screen. Nothing in this file
 * touches Android, an `AuthRepository`, or a coroutine; the ViewModel stays the
 * thin shell that sequences them.
 */
internal object GroupListPresentation {
    /**
     * Whether [groupId] is the active group.
     *
     * Both sides are compared by id. An absent or blank active group, or a blank
     * [groupId], yields `false`.
     */
    fun isActiveGroup(groupId: String, activeGroupId: String?): Boolean {
        // A blank active id counts as no active group. For example, ("g1", "  ") and ("g1", null)
        // both give false.
        val active = activeGroupId?.takeIf { it.isNotBlank() } ?: return false
        // An exact, case-sensitive match: ("g1", "g1") is true, while ("g1", "G1") is false.
        return groupId.isNotBlank() && groupId == active
    }

    /**
     * The UI state a load attempt starts from.
     *
     * With nothing retained this shows the spinner; otherwise the current state
     * stays in place.
     */
    fun onLoadStarted(
        lastGood: List<Group>,
        current: UiState,
    ): UiState = if (lastGood.isEmpty()) UiState.Loading else current

    /** A successful fetch. The only place a partial-load notice is composed. */
    fun onLoaded(snapshot: GroupsSnapshot): UiState =
        UiState.Success(
            groups = snapshot.groups,
            notice =
                snapshot.unreadable.takeIf { it > 0 }
                    ?.let { uiText(R.string.group_list_partial, it) },
        )

    /**
     * A failed load.
     *
     * With retained data the retained list stays on screen with a stale notice;
     * without it the failure becomes a full-screen error.
     */
    fun onFailure(
        error: Throwable,
        lastGood: List<Group>,
    ): UiState =
        if (lastGood.isNotEmpty()) {
            // The retained list stays on screen as a Success, and only the notice reports the
            // failure. A NotSignedIn error gets its own wording, and any other error carries its
            // message, or empty text if there is none.
            UiState.Success(groups = lastGood, notice = staleNotice(error))
        } else {
            // With nothing retained, NotSignedIn shows its own string. Another error shows its raw
            // message, or the unknown-error string when the message is null.
            UiState.Error(errorMessage(error))
        }

    /** Why the new request failed, phrased for a list that is still on screen. */
    private fun staleNotice(error: Throwable): UiText =
        when (error) {
            is NotSignedIn -> uiText(R.string.group_list_stale_not_signed_in)
            else -> uiText(R.string.group_list_stale, error.message.orEmpty())
        }

    /** The full-screen error a failure with nothing to fall back on renders. */
    private fun errorMessage(error: Throwable): UiText =
        when (error) {
            is NotSignedIn -> uiText(R.string.group_list_not_signed_in)
            else -> error.message?.let { UiText.Raw(it) } ?: uiText(R.string.error_unknown)
        }
}
