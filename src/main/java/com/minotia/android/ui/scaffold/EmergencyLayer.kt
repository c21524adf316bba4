/*
 * Compose UI for declaring and responding to an emergency: a compact status control, a chooser
 * screen that offers group emergency, control-room SOS and cancel, and a full-screen interrupt
 * that shows a declared claim. None of these composables keeps its own state. The caller passes in
 * flags, the claim, the location and the stand-down state, and every user action goes back out
 * through a callback. On the interrupt, the `active` flag decides between a stand-down button
 * driven by `StandDownState` and a sentence, from `standDownSentenceRes`, saying who may end the
 * emergency.
 */
package com.minotia.android.ui.scaffold

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.minotia.android.R
import com.minotia.android.data.repository.MemberLocation
import com.minotia.android.ui.theme.mcColors

/** The small emergency control; switches to the active look once an emergency is declared. */
@Composable
fun EmergencyHoldControl(
    active: Boolean,
    onHoldComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The two colours swap roles when active: inactive draws an emergency-coloured ring on the
    // surface, while active fills with the emergency colour and draws in `onEmergency`.
    val tint = if (active) MaterialTheme.mcColors.onEmergency else MaterialTheme.mcColors.emergency
    val background = if (active) MaterialTheme.mcColors.emergency else MaterialTheme.mcColors.surface
    // Resolved here because `stringResource` is composable and cannot be called inside the
    // `semantics` lambda.
    val desc = stringResource(if (active) R.string.chrome_emergency_active_desc else R.string.chrome_emergency_hold_desc)
    // The whole 64dp square is the touch target, and each single tap calls `onHoldComplete` once.
    // The description changes with `active`, so screen readers hear the current state.
    Column(
        modifier = modifier
            .size(64.dp)
            .background(background)
            .pointerInput(Unit) { detectTapGestures(onTap = { onHoldComplete() }) }
            .semantics { contentDescription = desc },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        // A 48dp ring inside the 64dp square, with the exclamation glyph centred in it.
        Box(
            modifier = Modifier
                .size(48.dp)
                .drawBehind {
                    // A stroke is centred on its path, so the oval is inset by half the width
                    // (3px) on each side to keep the ring inside the box. For example, at density
                    // 2 the box is 96px, the oval is 90x90 at (3,3), and the stroke spans 0 to
                    // 96px. Widths are in pixels, not dp.
                    val stroke = Stroke(width = 6f)
                    // Starting at -90° (the top) and sweeping 360° draws a full circle. `useCenter
                    // = false` makes it an outline, not a pie wedge.
                    drawArc(
                        color = tint,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(3f, 3f),
                        size = Size(size.width - 6f, size.height - 6f),
                        style = stroke,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "!", color = tint, style = MaterialTheme.typography.headlineSmall)
        }
        Text(
            text = stringResource(if (active) R.string.chrome_emergency_active_label else R.string.chrome_emergency_label),
            color = tint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** The declaration chooser: group emergency and control-room SOS as separate actions. */
@Composable
fun EmergencyChooser(
    wired: Boolean,
    hasFix: Boolean,
    groupName: String,
    onGroupEmergency: () -> Unit,
    onSos: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Top-aligned layout: header, then either the not-wired warning or the two action rows, and
    // the cancel row always last.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Intent header
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header title and muted subtitle, shown in every state.
            Text(
                text = stringResource(R.string.chrome_alert_title),
                color = MaterialTheme.mcColors.text,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.chrome_alert_subtitle),
                color = MaterialTheme.mcColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // When not wired, neither the group nor the SOS row is composed, so `onGroupEmergency` and
        // `onSos` cannot be reached and only cancel stays tappable.
        if (!wired) {
            Text(
                text = stringResource(R.string.chrome_emergency_not_wired),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.mcColors.danger,
                style = MaterialTheme.typography.titleMedium,
            )
        } else {
            // Group emergency
            ChooserRow(
                title = stringResource(R.string.chrome_alert_group_title),
                color = MaterialTheme.mcColors.emergency,
                lines = listOf(
                    stringResource(R.string.chrome_alert_group_line1, groupName),
                    stringResource(R.string.chrome_alert_group_line2, 15),
                    stringResource(R.string.chrome_alert_group_line3),
                ),
                onClick = onGroupEmergency,
            )
            // Control-room SOS
            ChooserRow(
                title = stringResource(R.string.chrome_alert_sos_title),
                color = MaterialTheme.mcColors.warn,
                lines = buildList {
                    // `buildList` keeps the detail lines in a fixed order and inserts one only
                    // conditionally.
                    add(stringResource(R.string.chrome_alert_sos_line1, groupName))
                    add(stringResource(R.string.chrome_alert_sos_line2))
                    // The no-fix line appears only without a fix and sits between the second line
                    // and the control-only line. With `hasFix = false` the row has four lines;
                    // with `true` it has three.
                    if (!hasFix) add(stringResource(R.string.chrome_alert_sos_no_fix))
                    add(stringResource(R.string.chrome_alert_sos_control_only))
                },
                onClick = onSos,
            )
        }
        // Cancel is composed in every case, with a title and no detail lines.
        ChooserRow(
            title = stringResource(R.string.chrome_alert_cancel),
            color = MaterialTheme.mcColors.textMuted,
            lines = emptyList(),
            onClick = onCancel,
        )
    }
}

/**
 * A full-width tappable panel: the title in the given colour and each detail line in muted text.
 * `background` and `pointerInput` come before `padding`, so the surface colour and the tap area
 * both cover the padded region. Keying `pointerInput` on `onClick` restarts the detector when a
 * new callback is passed. The accessibility description is set to the title.
 */
@Composable
private fun ChooserRow(
    title: String,
    color: Color,
    lines: List<String>,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightAtLeast()
            .background(MaterialTheme.mcColors.surface)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .padding(16.dp)
            .semantics { contentDescription = title },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title takes the caller's colour, so rows can be told apart: emergency, warn, or
        // muted for cancel.
        Text(text = title, color = color, style = MaterialTheme.typography.titleLarge)
        // With an empty list, as for cancel, only the title is shown.
        lines.forEach { line ->
            Text(
                text = line,
                color = MaterialTheme.mcColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Sets only a 112dp minimum height. Rows with more text grow taller rather than being clipped.
 */
private fun Modifier.heightAtLeast(): Modifier = this.then(Modifier.heightIn(min = 112.dp))

/** The high-contrast emergency screen that captures attention and offers acknowledge. */
@Composable
fun EmergencyInterrupt(
    emergency: EmergencyClaim,
    groupName: String,
    active: Boolean,
    onAcknowledge: () -> Unit,
    onStandDown: () -> Unit,
    location: MemberLocation? = null,
    state: StandDownState = StandDownState.Idle,
    modifier: Modifier = Modifier,
) {
    // Stacks content centred vertically on the emergency colour, with 12dp between items. All text
    // uses `onEmergency` for contrast.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.emergency)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed title, followed by the declarer's name from the claim.
        Text(
            text = stringResource(R.string.chrome_interrupt_title),
            color = MaterialTheme.mcColors.onEmergency,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge,
        )
        // Who declared the emergency.
        Text(
            text = emergency.declaredBy,
            color = MaterialTheme.mcColors.onEmergency,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The group line formats `groupName` into the string resource.
        Text(
            text = stringResource(R.string.chrome_interrupt_group_priority, groupName, 15),
            color = MaterialTheme.mcColors.onEmergency,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A blank reason, whether empty or only whitespace, hides the line entirely instead of
        // leaving an empty gap.
        if (emergency.reason.isNotBlank()) {
            Text(
                text = emergency.reason,
                color = MaterialTheme.mcColors.onEmergency,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Elapsed time is only shown when the claim carries one.
        val elapsedText = emergency.elapsedSeconds?.let { ChromeNumbers.elapsed(it) }
            ?: stringResource(R.string.chrome_interrupt_no_duration)
        // A null `elapsedSeconds` shows the no-duration string. Otherwise `ChromeNumbers.elapsed`
        // formats the seconds.
        Text(
            text = elapsedText,
            color = MaterialTheme.mcColors.onEmergency,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Coordinates are shown only when a location exists and reports a fix. Under a fix, a null
        // latitude or longitude is formatted as 0.0.
        val locationText = if (location != null && location.hasFix) {
            stringResource(
                R.string.chrome_interrupt_location,
                ChromeNumbers.coordinate(location.latitude ?: 0.0),
                ChromeNumbers.coordinate(location.longitude ?: 0.0),
            )
        } else {
            stringResource(R.string.chrome_interrupt_no_location)
        }
        // Shows either the formatted coordinates or the no-location string.
        Text(
            text = locationText,
            color = MaterialTheme.mcColors.onEmergency,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Acknowledge is offered whether or not the stand-down control is present.
        AcknowledgeControl(onClick = onAcknowledge, label = stringResource(R.string.chrome_acknowledge))

        // Stand-down is offered only when active; otherwise the screen says who can end it.
        if (active) {
            // While `Sending`, taps are ignored and the label switches to the sending text, so
            // repeated taps do not call `onStandDown` again.
            val currentState = state
            val sending = currentState is StandDownState.Sending
            AcknowledgeControl(
                onClick = { if (!sending) onStandDown() },
                label = stringResource(
                    if (sending) R.string.chrome_standdown_sending else R.string.chrome_stand_down,
                ),
            )
            // A failure line appears only in the `Failed` state and is built from that state's
            // outcome.
            if (currentState is StandDownState.Failed) {
                Text(
                    text = standDownFailureLine(currentState.outcome),
                    color = MaterialTheme.mcColors.onEmergency,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // The audience is always looked up for `GROUP_EMERGENCY`, whatever the claim holds,
            // and then mapped to a fixed sentence.
            val audience = EmergencyPolicy.standDownAudience(IncidentKind.GROUP_EMERGENCY)
            Text(
                text = stringResource(standDownSentenceRes(audience)),
                color = MaterialTheme.mcColors.onEmergency,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A 64dp full-width outlined button. The fill is transparent, so the emergency background shows
 * through, and only the outline and the label use the tint.
 */
@Composable
private fun AcknowledgeControl(onClick: () -> Unit, label: String) {
    // Read outside `drawBehind` because `MaterialTheme` can only be read in composition, not
    // inside the draw lambda.
    val tint = MaterialTheme.mcColors.onEmergency
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Color.Transparent, RoundedCornerShape(12.dp))
            .drawBehind {
                // The outline is drawn over the box bounds with an 8px stroke and 24px corner
                // radii. Both are in pixels, so they do not scale with screen density as the 12dp
                // background shape does.
                drawRoundRect(
                    color = tint,
                    cornerRadius = CornerRadius(24f, 24f),
                    style = Stroke(width = 8f),
                )
            }
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The label is also the accessibility description, so screen readers announce the visible
        // text.
        Text(text = label, color = tint, style = MaterialTheme.typography.titleLarge)
    }
}

/** The line shown when a stand-down fails: the service's words or status, or the cause. */
@Composable
private fun standDownFailureLine(outcome: EmergencyOutcome): String =
    when (outcome) {
        is EmergencyOutcome.Refused ->
            stringResource(R.string.chrome_standdown_refused, outcome.serviceSaid ?: outcome.status.toString())
        is EmergencyOutcome.NotSent ->
            stringResource(R.string.chrome_standdown_not_sent, outcome.cause)
        is EmergencyOutcome.Declared,
        is EmergencyOutcome.AlreadyLive,
        -> stringResource(R.string.chrome_standdown_sending)
    }

/** The single declarative sentence for who may stand down, by audience. */
fun standDownSentenceRes(audience: StandDownAudience): Int = when (audience) {
    // With no else branch, this `when` expression must cover every `StandDownAudience` value, so a
    // new audience will not compile until it is mapped here.
    StandDownAudience.INITIATOR_OR_CONTROL_ROOM -> R.string.chrome_standdown_initiator_or_control
    // For example, `CONTROL_ROOM_ONLY` yields the control-only sentence shown under a non-active
    // interrupt.
    StandDownAudience.CONTROL_ROOM_ONLY -> R.string.chrome_standdown_control_only
}
