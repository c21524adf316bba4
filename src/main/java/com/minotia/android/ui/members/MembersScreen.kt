/*
 * Shows a group's member roster by combining a member-list load with an optional presence poll,
 * both held in Compose state keyed by the group id. MembersScreen passes the load result, the
 * presence set and the caller's ids through membersViewState, then renders the Loading, Empty,
 * Failed or Loaded case it returns. Only the Loaded case lists rows, and MemberListRow draws each
 * one. A retry counter restarts the load after a failure. Tapping a row passes its user id, and
 * its label only when the row has detail text, to onOpenMember.
 */
package com.minotia.android.ui.members

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.minotia.android.R
import com.minotia.android.data.repository.GroupRepository
import com.minotia.android.data.repository.MembersResult
import com.minotia.android.data.repository.PresenceRepository
import com.minotia.android.ui.components.SecondaryAction
import com.minotia.android.ui.floorstatus.initialsOf
import com.minotia.android.ui.scaffold.ChromeNumbers
import com.minotia.android.ui.theme.mcColors
import kotlinx.coroutines.delay

/**
 * The group Members screen. A list of who is in the group: the current user is labelled "You",
 * the current speaker is marked, and each row shows a presence dot once presence is known.
 *
 * `presenceRepository` is nullable: with it absent the rows carry no presence and no online
 * count is shown.
 */
@Composable
fun MembersScreen(
    groupId: String,
    groupName: String,
    groupRepository: GroupRepository,
    selfUserId: String?,
    speakerId: String?,
    activeGroupId: String?,
    onOpenMember: (userId: String, label: String?) -> Unit,
    presenceRepository: PresenceRepository? = null,
) {
    val c = MaterialTheme.mcColors
    // Counter used as a key of the load effect below: incrementing it from the Retry action
    // relaunches the fetch even though groupId has not changed.
    var retry by remember { mutableStateOf(0) }
    // Keyed on groupId, so opening another group discards the old result instead of briefly
    // showing the previous group's members.
    var result by remember(groupId) { mutableStateOf<MembersResult?>(null) }
    LaunchedEffect(groupId, retry) {
        // Cleared before each fetch, so a retry or group change does not keep showing the previous
        // outcome while memberList runs.
        result = null
        result = groupRepository.memberList(groupId)
    }
    // Live presence, re-read every 10 s so the dots update in place rather than frozen at open.
    // Null while unread (or when no presence repository is given).
    var present by remember(groupId) {
        mutableStateOf<Set<String>?>(null)
    }
    // Also keyed on presenceRepository, so supplying or replacing it restarts polling; with no
    // repository the effect returns at once and present stays null.
    LaunchedEffect(groupId, presenceRepository) {
        val repo = presenceRepository ?: return@LaunchedEffect
        // Never exits by itself: it stops only when the effect is cancelled because the screen
        // leaves composition or a key changes, and delay is where that cancellation takes effect.
        while (true) {
            // The first read happens immediately and then every 10 s, so dots appear without
            // waiting a full interval.
            present = repo.online(groupId)
            delay(10_000L)
        }
    }
    // listedGroupIsJoined is true only when the live call is on this same group.
    val viewState =
        membersViewState(
            result = result,
            myUserId = selfUserId,
            speakerId = speakerId,
            listedGroupIsJoined = activeGroupId == groupId,
            online = present,
        )
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.members_title, groupName),
            color = c.text,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
        )
        // Presence summary, hidden until the presence read lands.
        val rows = (viewState as? MembersViewState.Loaded)?.rows
        // Needs both a presence read and a loaded list. Only rows whose online is exactly true are
        // counted, so null counts as not online. For example, 2 of 5 rows online passes 2 and 5
        // and uses the ok colour; 0 of 5 uses the muted colour.
        if (present != null && rows != null) {
            val onlineCount = rows.count { it.online == true }
            Text(
                text =
                    stringResource(
                        R.string.members_online_count,
                        ChromeNumbers.plain(onlineCount),
                        ChromeNumbers.plain(rows.size),
                    ),
                color = if (onlineCount > 0) c.ok else c.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // viewState is recomputed on every recomposition, so each new result or presence read
        // moves the screen to the matching branch.
        when (viewState) {
            MembersViewState.Loading ->
                Text(
                    text = stringResource(R.string.members_loading),
                    color = c.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            MembersViewState.Empty ->
                Text(
                    text = stringResource(R.string.members_empty),
                    color = c.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            MembersViewState.Failed -> {
                Text(
                    text = stringResource(R.string.members_failed),
                    color = c.warn,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Retry only bumps the counter, and the load effect does the actual refetch.
                SecondaryAction(
                    text = stringResource(R.string.members_retry),
                    onClick = { retry++ },
                )
            }
            is MembersViewState.Loaded ->
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keyed by userId so each row keeps its identity when a presence refresh
                    // rebuilds the list; user ids must be unique, because LazyColumn rejects
                    // duplicate keys. The label goes to onOpenMember only for rows that have
                    // detail text, and null is passed otherwise.
                    items(viewState.rows, key = { it.userId }) { row ->
                        MemberListRow(
                            model = row,
                            onClick = {
                                onOpenMember(row.userId, if (row.detail != null) row.label else null)
                            },
                        )
                    }
                }
        }
    }
}

/**
 * Draws one member: an initials avatar, an optional presence dot, the name with an optional detail
 * line, a speaking tag and a chevron. Taps are enabled only for tappable rows.
 */
@Composable
private fun MemberListRow(
    model: MemberRowModel,
    onClick: () -> Unit,
) {
    val c = MaterialTheme.mcColors
    val youLabel = stringResource(R.string.members_you)
    val speakingLabel = stringResource(R.string.members_speaking)
    // Self rows are prefixed with the localised "You" string and a middle dot, so the visible name
    // and the spoken label both mark the current user.
    val baseLabel = if (model.isSelf) "$youLabel · ${model.label}" else model.label
    // Speaking is appended only to the spoken label; the visible text shows it as a separate tag
    // at the row's end instead.
    val rowLabel =
        if (model.speaking) "$baseLabel, $speakingLabel" else baseLabel
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .background(c.surface, RoundedCornerShape(8.dp))
                .clickable(enabled = model.tappable, onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // mergeDescendants makes the row one accessibility node, and this description
                    // gives screen readers the full name plus speaking state in a single
                    // announcement.
                    contentDescription = rowLabel
                }.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 999 dp corner radius on a 32 dp box draws a full circle; the self avatar uses the
        // sunken surface, while others use the accent colour.
        Box(
            modifier =
                Modifier
                    .size(32.dp)
                    .background(
                        if (model.isSelf) c.surfaceSunken else c.accent,
                        RoundedCornerShape(999.dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are taken from the label without the "You" prefix, so the self avatar shows
            // the user's own initials.
            Text(
                text = initialsOf(model.label),
                color = if (model.isSelf) c.text else c.onAccent,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Presence dot, only once presence is known for this member.
        model.online?.let { online ->
            Box(
                modifier =
                    Modifier
                        .size(8.dp)
                        .background(
                            if (online) c.ok else c.textMuted,
                            RoundedCornerShape(999.dp),
                        ).semantics {
                            // These fixed English strings give the dot a spoken meaning, since its
                            // colour alone is not announced.
                            contentDescription = if (online) "online" else "offline"
                        },
            )
        }
        // weight(1f) gives the text column all remaining width, pushing the speaking tag and
        // chevron to the row's end; maxLines = 1 keeps long names from growing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = baseLabel,
                color = c.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            // The detail line appears only when detail is non-null, and that same check decides
            // whether MembersScreen passes the label on tap.
            model.detail?.let {
                Text(
                    text = it,
                    color = c.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
        if (model.speaking) {
            Text(
                text = speakingLabel,
                color = c.receiving,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The chevron is shown under the same condition that enables clickable, so only rows that
        // respond to taps show it.
        if (model.tappable) {
            Text(
                text = "›",
                color = c.textMuted,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
