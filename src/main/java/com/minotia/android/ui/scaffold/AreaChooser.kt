/*
 * Composes a full-screen, vertically scrolling chooser with a heading, one row per Area entry and
 * then a settings section. AreaChooser passes the current area and the reachable set down to
 * AreaRow, which decides for each row its colours, its note and whether a tap dismisses, chooses
 * or does nothing. SignOutControl keeps a saveable confirming flag and watches
 * AuthSessionState.sessionEnded. Once that flow reports true, the flow's state wins over the flag
 * and only an in-progress note shows. areaLabel maps each Area to its display string, which
 * AreaRow uses both as visible text and as the row's content description.
 */
package com.minotia.android.ui.scaffold

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.minotia.android.R
import com.minotia.android.data.auth.AuthSessionState
import com.minotia.android.ui.components.SecondaryAction
import com.minotia.android.ui.locale.LanguageToggleButton
import com.minotia.android.ui.theme.ThemeToggle
import com.minotia.android.ui.theme.mcColors

/**
 * The area chooser: the destination list. Each destination is a full-width
 * row with its position number as a label. Areas that are not reachable are
 * shown muted and cannot be chosen; choosing the current area dismisses the
 * chooser. The settings section follows the list.
 *
 * [reachable] names the areas the chooser currently offers.
 */
@Composable
fun AreaChooser(
    current: Area,
    reachable: Set<Area>,
    onChoose: (Area) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chooser scrolls vertically so the whole list fits short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.background)
            .verticalScroll(rememberScrollState()),
    ) {
        // The heading block has its own padding, so the area rows below still span the full width
        // edge to edge.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.chrome_areas_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.mcColors.text,
            )
            Text(
                text = stringResource(R.string.chrome_areas_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.mcColors.textMuted,
            )
        }
        // Every Area entry is listed in enum declaration order, whatever the reachable set holds.
        // The set only affects enablement and styling, never whether a row appears. The current
        // area is marked selected even if it is missing from reachable.
        Area.entries.forEach { area ->
            AreaRow(
                area = area,
                selected = area == current,
                reachable = area in reachable,
                onChoose = onChoose,
                onDismiss = onDismiss,
            )
        }
        // Settings sit inside the same scrolling column, so on short screens they are reached by
        // scrolling past the list.
        SettingsUntilMe()
    }
}

/**
 * The settings section of the chooser: theme and language toggles, and sign
 * out. Sign out is confirmed in place, not in a dialog.
 */
@Composable
private fun SettingsUntilMe() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.chrome_settings_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.mcColors.textMuted,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights split the row between the two toggles, half each.
            ThemeToggle(modifier = Modifier.weight(1f))
            LanguageToggleButton(modifier = Modifier.weight(1f))
        }
        // Sign out comes last, below the toggles, spaced 8dp by the column arrangement.
        SignOutControl()
    }
}

/** One tap arms the confirmation, a second tap requests sign out. */
@Composable
private fun SignOutControl() {
    // rememberSaveable keeps the armed state across activity recreation, so a rotation does not
    // silently disarm a pending confirmation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    // Once the session has ended, only the in-progress note is shown.
    val sessionEnded by AuthSessionState.sessionEnded.collectAsState()
    // This check comes before the confirming check, so the note replaces the controls even if
    // confirming is still true.
    if (sessionEnded) {
        Text(
            text = stringResource(R.string.chrome_sign_out_in_progress),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.mcColors.textMuted,
        )
        // The early return leaves the button and the confirmation panel out of composition
        // entirely while the session is ended.
        return
    }
    if (!confirming) {
        // Unarmed state: a single full-width button whose only effect is to arm the confirmation.
        SecondaryAction(
            text = stringResource(R.string.chrome_sign_out),
            onClick = { confirming = true },
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }
    // The armed state is drawn in place, on the surface colour, taking the button's spot in the
    // settings column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.mcColors.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.chrome_sign_out_confirm_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.mcColors.danger,
        )
        Text(
            text = stringResource(R.string.chrome_sign_out_confirm_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.mcColors.textMuted,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel gets weight 2 against confirm's 1, so it takes two thirds of the row's width.
            SecondaryAction(
                text = stringResource(R.string.chrome_sign_out_cancel),
                onClick = { confirming = false },
                modifier = Modifier.weight(2f),
            )
            // confirming is reset before the request, so if the session does not end, the control
            // returns unarmed rather than still asking.
            SecondaryAction(
                text = stringResource(R.string.chrome_sign_out_confirm),
                onClick = {
                    confirming = false
                    AuthSessionState.signOutRequested()
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** The height of an area row, in dp. */
const val AREA_ROW_DP = 88

/**
 * Renders one destination. The selected and reachable flags drive the background, the title
 * colour, the note line and the tap behaviour; selected takes precedence over reachable
 * throughout.
 */
@Composable
private fun AreaRow(
    area: Area,
    selected: Boolean,
    reachable: Boolean,
    onChoose: (Area) -> Unit,
    onDismiss: () -> Unit,
) {
    val name = areaLabel(area)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(AREA_ROW_DP.dp)
            .background(if (selected) MaterialTheme.mcColors.accentQuiet else MaterialTheme.mcColors.surface)
            .clickable(enabled = selected || reachable) {
                // The click is enabled when the row is selected or reachable. A current row that
                // is not in reachable still dismisses on tap, and a non-current unreachable row
                // ignores taps.
                if (selected) onDismiss() else onChoose(area)
            }
            .padding(horizontal = 16.dp)
            // The row speaks the area's name as its content description.
            .semantics(mergeDescendants = false) { contentDescription = name },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all remaining width, pushing the position label to the row's
        // end. The label is the ordinal plus one, so the first enum entry shows 1.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleLarge,
                color = when {
                    // Selected is tested first, so the current area keeps the accent colour even
                    // when it is not reachable.
                    selected -> MaterialTheme.mcColors.accentText
                    !reachable -> MaterialTheme.mcColors.textMuted
                    else -> MaterialTheme.mcColors.text
                },
            )
            // An ordinary reachable row gets null here, so it shows only its name with no second
            // line.
            val note = when {
                selected -> stringResource(R.string.chrome_area_current)
                !reachable -> stringResource(R.string.chrome_area_not_built)
                else -> null
            }
            if (note != null) {
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.mcColors.textMuted,
                )
            }
        }
        // One-based position label.
        Text(
            text = ChromeNumbers.plain(area.ordinal + 1),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.mcColors.textMuted,
        )
    }
}

/** The area's display name. */
@Composable
fun areaLabel(area: Area): String = stringResource(
    when (area) {
        // The when has no else branch and is used as an expression over the enum, so adding an
        // Area entry will not compile until it is mapped here.
        Area.COMMS -> R.string.chrome_area_comms
        Area.GROUPS -> R.string.chrome_area_groups
        Area.MESSAGES -> R.string.chrome_area_messages
        Area.MAP -> R.string.chrome_area_map
        Area.ME -> R.string.chrome_area_me
        Area.MONITOR -> R.string.chrome_area_monitor
        Area.LOGS -> R.string.chrome_area_logs
    },
)
