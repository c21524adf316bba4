package com.minotia.android.ui.members

import com.minotia.android.data.repository.GroupMember
import com.minotia.android.data.repository.MembersResult

/**
 * Map a members outcome to its view state: a never-loaded result is [MembersViewState.Loading],
 * `Loaded([])` is [MembersViewState.Empty], a non-empty `Loaded` renders rows, and a failure is
 * [MembersViewState.Failed].
 */
fun membersViewState(
    result: MembersResult?,
    myUserId: String?,
    speakerId: String?,
    listedGroupIsJoined: Boolean,
    online: Set<String>? = null,
): MembersViewState =
    when (result) {
        // Null means nothing has resolved yet; an empty roster arrives as Loaded with no members.
        null -> MembersViewState.Loading
        is MembersResult.Failed -> MembersViewState.Failed
        is MembersResult.Loaded ->
            if (result.members.isEmpty()) {
                MembersViewState.Empty
            } else {
                // A null online set leaves every row's presence unknown rather than offline.
                MembersViewState.Loaded(memberRows(result.members, myUserId, speakerId, listedGroupIsJoined, online))
            }
    }

/**
 * Turn members into rows: dedupe by user id, mark self/speaker, then order self first followed by
 * a case-insensitive name sort and the user id.
 */
fun memberRows(
    members: List<GroupMember>,
    myUserId: String?,
    speakerId: String?,
    listedGroupIsJoined: Boolean,
    online: Set<String>? = null,
): List<MemberRowModel> {
    // A blank id counts as no self, so no row is marked self and every row stays tappable.
    val self = myUserId?.takeIf { it.isNotBlank() }
    // The speaker marker shows only when the listed group is the joined one.
    val speaker = speakerId?.takeIf { it.isNotBlank() && listedGroupIsJoined }
    // distinctBy keeps the first entry per user id, so a repeated member yields one row.
    // Descending isSelf puts self first; ties fall to the lowercased label, then userId, so "bob"
    // and "Bob" order by id.
    return members
        .distinctBy { it.userId }
        .map { member ->
            MemberRowModel(
                userId = member.userId,
                label = member.displayName ?: member.userId,
                detail = member.userId.takeIf { it != (member.displayName ?: member.userId) },
                isSelf = member.userId == self,
                speaking = member.userId == speaker,
                tappable = member.userId != self, // your own row is not tappable
                online = online?.contains(member.userId), // null when presence is unknown
            )
        }
        .sortedWith(compareByDescending<MemberRowModel> { it.isSelf }.thenBy { it.label.lowercase() }.thenBy { it.userId })
}
