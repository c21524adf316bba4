/*
 * Draws the app's fixed chrome around a caller-supplied content slot, reading everything it shows
 * from a ChromeState. AppScaffold stacks a status line, the identity band, the content column, a
 * radio dock and a bottom nav bar, and layers the area chooser, the emergency chooser and the
 * emergency interrupt on top. Two saveable flags decide which chooser is open. Taps on the chrome
 * set those flags, and each chooser clears its flag before forwarding the choice. State changes
 * travel back through the callbacks, so the composables keep no navigation state of their own.
 */
package com.minotia.android.ui.scaffold

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.minotia.android.R
import com.minotia.android.data.repository.MemberLocation
import com.minotia.android.ui.components.LevelMeter
import com.minotia.android.ui.theme.mcColors

/**
 * Global chrome. Status line, identity band, dock and bottom nav are fixed in the column;
 * the content slot takes the remaining height.
 */
@Composable
fun AppScaffold(
    state: ChromeState,
    onAreaChange: (Area) -> Unit,
    onPttPress: () -> Unit,
    onPttRelease: () -> Unit,
    onEmergencyStandDown: (() -> Unit)?,
    onEmergencyCancel: (() -> Unit)?,
    onEmergencyHold: () -> Unit = {},
    onInterruptStandDown: () -> Unit = {},
    // Stand-down feedback for the emergency interrupt overlay.
    standDownState: StandDownState = StandDownState.Idle,
    location: MemberLocation? = null,
    // Available areas; a caller that cannot supply a set gets every area.
    areas: Set<Area> = Area.entries.toSet(),
    controls: CallControls = CallControls.NONE,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open overlay across configuration changes and activity
    // recreation. Both flags can be true at once, and Back clears both together.
    var showAreas by rememberSaveable { mutableStateOf(false) }
    var showEmergency by rememberSaveable { mutableStateOf(false) }

    // With no overlay open, Back is not intercepted.
    BackHandler(enabled = showAreas || showEmergency) {
        showAreas = false
        showEmergency = false
    }

    // A Box, not a Column, so the overlays declared after the column are drawn over the whole
    // chrome. Later children paint above earlier ones, so the interrupt sits above either chooser.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.mcColors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the Location form of the status line actually wires this click. Emergency and
            // floor bands never open the area chooser.
            StatusLine(state = state, onClick = { showAreas = true })
            // The hold callback only opens the chooser here. The stand-down or cancel actions run
            // later, from inside EmergencyChooser.
            IdentityBand(state = state, onEmergencyHold = { showEmergency = true })

            // weight(1f) gives the content every pixel the fixed bands leave. Because the lambda
            // runs in this ColumnScope, content can apply its own weight, as ScaffoldStub does.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )

            // The dock sits between content and nav, so a taller dock face shrinks the content
            // slot rather than overlapping it.
            RadioDock(
                state = state,
                controls = controls,
                onPttPress = onPttPress,
                onPttRelease = onPttRelease,
                onMiniRadioTap = { onAreaChange(NavFace.rootArea(state.face)) },
            )
            // The bar lists state.barItems, while areas only decides which of them are clickable.
            BottomNav(
                area = state.area,
                barItems = state.barItems,
                areas = areas,
                onAreaChange = onAreaChange,
            )
        }

        // The chooser's select callback closes the overlay first, then forwards the target. A
        // recomposition triggered by onAreaChange therefore never shows a stale chooser.
        if (showAreas) {
            AreaChooser(
                state.area,
                areas,
                { target ->
                    showAreas = false
                    // Runs even when target equals the current area; the chooser gets no filtering
                    // here.
                    onAreaChange(target)
                },
                { showAreas = false },
            )
        }
        // Shown even when both emergency callbacks are null. The first argument then becomes
        // false, and the two actions only close the overlay.
        if (showEmergency) {
            // Each action clears showEmergency before invoking its callback. A null callback
            // reduces the action to closing the chooser.
            EmergencyChooser(
                onEmergencyStandDown != null || onEmergencyCancel != null,
                state.positionFix,
                state.activeGroup?.name ?: stringResource(R.string.chrome_this_group),
                { showEmergency = false; onEmergencyStandDown?.invoke() },
                { showEmergency = false; onEmergencyCancel?.invoke() },
                { showEmergency = false },
            )
        }
        // The interrupt needs both a non-null emergency and showsEmergencyInterrupt. An emergency
        // with that flag off still colors the status line and keeps the screen awake, but shows no
        // interrupt.
        state.emergency?.takeIf { state.showsEmergencyInterrupt }?.let { em ->
            EmergencyInterrupt(
                em,
                state.activeGroup?.name ?: stringResource(R.string.chrome_this_group),
                state.canStandDownEmergency,
                onEmergencyHold,
                onInterruptStandDown,
                location,
                standDownState,
            )
        }
        // Composed unconditionally so the effect's key can flip. Passing active = false restores
        // the saved flag instead of leaving the screen on.
        KeepAwakeWhileEmergency(active = state.emergency != null)
    }
}

/**
 * While an Emergency is active, keep the screen on; the view's previous keepScreenOn
 * value is restored on dispose.
 */
@Composable
private fun KeepAwakeWhileEmergency(active: Boolean) {
    // keepScreenOn is set on the hosting view, so the lease lasts only while this composition
    // stays attached to it.
    val view = LocalView.current
    // When a key changes, the old onDispose runs before the new effect body. The value read on the
    // next line is therefore the restored caller value, not one left over from this effect.
    DisposableEffect(view, active) {
        // Save the caller-owned flag once, then OR only the Emergency lease onto it. Dispose
        // restores that exact value.
        val previous = view.keepScreenOn
        // With active false this rewrites the same value, so an inactive scaffold never turns
        // keepScreenOn off.
        view.keepScreenOn = previous || active
        onDispose { view.keepScreenOn = previous }
    }
}

/** The one status-line band, colored by state. */
@Composable
private fun StatusLine(state: ChromeState, onClick: () -> Unit) {
    // The claim picks both the band color and which content branch renders. The when has no else,
    // so the compiler requires these three cases to cover every claim.
    val claim = state.statusLineClaim
    val bandColor = when (claim) {
        is StatusLineClaim.Emergency -> MaterialTheme.mcColors.emergency
        is StatusLineClaim.Floor -> when (claim.floor) {
            is FloorClaim.Transmitting -> MaterialTheme.mcColors.transmitting
            is FloorClaim.Receiving -> MaterialTheme.mcColors.receiving
            else -> MaterialTheme.mcColors.surfaceSunken
        }
        is StatusLineClaim.Location -> MaterialTheme.mcColors.surfaceSunken
    }
    // Band height comes from statusLineHeightDp on the state, not a constant, so the content
    // slot's share shrinks or grows with it.
    Row(
        modifier = Modifier.fillMaxWidth().height(state.statusLineHeightDp.dp).background(bandColor)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only one branch renders, so an emergency claim hides the floor and location details
        // entirely.
        when (claim) {
            is StatusLineClaim.Emergency -> {
                // The band string gets two arguments, declaredBy and the duration text, in that
                // order.
                val em = claim.emergency
                // A null elapsedSeconds shows the no-duration string rather than a zero time.
                val duration = em.elapsedSeconds
                    ?.let { ChromeNumbers.elapsed(it) }
                    ?: stringResource(R.string.chrome_interrupt_no_duration)
                Text(
                    text = stringResource(
                        R.string.chrome_emergency_band,
                        em.declaredBy,
                        duration,
                    ),
                    color = MaterialTheme.mcColors.onEmergency,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            is StatusLineClaim.Floor -> {
                // Idle and Unknown floors still show text here, but on the sunken background with
                // ordinary text color.
                val floorLine = floorLine(claim.floor)
                Text(
                    text = floorLine,
                    color = when (claim.floor) {
                        is FloorClaim.Transmitting -> MaterialTheme.mcColors.onTransmitting
                        is FloorClaim.Receiving -> MaterialTheme.mcColors.onReceiving
                        else -> MaterialTheme.mcColors.text
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            is StatusLineClaim.Location -> {
                // The string is read during composition because stringResource cannot be called
                // inside the semantics lambda.
                val areasOpen = stringResource(R.string.chrome_areas_open)
                // fillMaxHeight makes the whole band height the tap target, not just the text
                // height.
                Row(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth().clickable(onClick = onClick)
                        .semantics { contentDescription = areasOpen },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The segment strip reads statusLineSegments for its order and claim.area for
                    // emphasis. A current area missing from the list just leaves every segment
                    // plain.
                    AreaSegments(segments = state.statusLineSegments, current = claim.area)
                    // weight(1f) lets the label take leftover width, so the link word stays
                    // visible and a long label ellipsizes instead.
                    Text(
                        text = areaLabel(claim.area),
                        color = MaterialTheme.mcColors.text,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Only Offline gets the warning color. Online and Unknown both use muted text.
                    val linkColor =
                        if (claim.link == LinkHealth.Offline) MaterialTheme.mcColors.warn
                        else MaterialTheme.mcColors.textMuted
                    // For Unknown, linkWord returns an empty string, so this Text composes but
                    // shows nothing.
                    Text(text = linkWord(claim.link), color = linkColor, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** One segment per area; the current area's segment is wider and accented. */
@Composable
private fun AreaSegments(
    segments: List<Area>,
    current: Area,
) {
    // Segments are 4dp apart. With four segments and one current, the strip is 32 + 3×24 + 3×4 =
    // 116dp wide.
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Segments render in list order, and every segment equal to current is emphasized,
        // duplicates included.
        segments.forEach { area ->
            val emphasized = area == current
            // A 4dp-high bar with 4dp corners, so each segment draws as a pill.
            Box(
                modifier = Modifier
                    .width(if (emphasized) 32.dp else 24.dp)
                    .height(4.dp)
                    .background(
                        if (emphasized) MaterialTheme.mcColors.accent else MaterialTheme.mcColors.border,
                        RoundedCornerShape(4.dp),
                    ),
            )
        }
    }
}

@Composable
private fun floorLine(claim: FloorClaim): String = when (claim) {
    is FloorClaim.Transmitting ->
        stringResource(R.string.chrome_floor_you_are_talking) + " · " + ChromeNumbers.elapsed(claim.elapsedSeconds)
    is FloorClaim.Receiving ->
        claim.speaker + " · " + ChromeNumbers.elapsed(claim.elapsedSeconds)
    // The when has no else, so the compiler requires these four cases to cover every FloorClaim.
    FloorClaim.Idle -> stringResource(R.string.chrome_floor_free)
    // Unknown gets its own string, distinct from the free-floor text.
    FloorClaim.Unknown -> stringResource(R.string.chrome_floor_unknown)
}

/**
 * Online is matched with is, so any instance counts as online whatever its properties.
 */
@Composable
private fun linkWord(health: LinkHealth): String = when (health) {
    is LinkHealth.Online -> stringResource(R.string.chrome_link_online)
    // Offline maps to its string here, and StatusLine picks the warning color separately.
    LinkHealth.Offline -> stringResource(R.string.chrome_link_offline)
    // An empty string rather than null, so callers can pass it straight to Text.
    LinkHealth.Unknown -> ""
}

/** The constant identity band: the emergency control plus the emergency status text. */
@Composable
private fun IdentityBand(state: ChromeState, onEmergencyHold: () -> Unit) {
    // BoxWithConstraints exposes maxWidth, which sizes the text column against the actual band
    // width.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(64.dp).background(MaterialTheme.mcColors.emergency),
    ) {
        // Receives only whether an emergency is active and the callback that opens the chooser,
        // placed at the geometry's emergency corner.
        EmergencyHoldControl(
            state.emergency != null,
            onEmergencyHold,
            Modifier.align(ChromeGeometry.EMERGENCY_CORNER),
        )
        // The text column is 64dp narrower than the band to leave room for the control. On a
        // 400dp-wide band it is 336dp, with 16dp side padding inside that.
        Column(
            modifier = Modifier
                .align(ChromeGeometry.IDENTITY_TEXT_SLOT)
                .width(maxWidth - 64.dp)
                .fillMaxHeight()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Same band string and null-duration fallback as StatusLine. With no emergency, the
            // idle string fills the band, so it is never empty.
            val text = state.emergency?.let { em ->
                stringResource(
                    R.string.chrome_emergency_band,
                    em.declaredBy,
                    em.elapsedSeconds
                        ?.let { ChromeNumbers.elapsed(it) }
                        ?: stringResource(R.string.chrome_interrupt_no_duration),
                )
            } ?: stringResource(R.string.chrome_emergency_band_idle)
            // maxLines = 2 fits the 64dp band. Longer text is cut off at two lines without an
            // ellipsis.
            Text(
                text = text,
                color = MaterialTheme.mcColors.onEmergency,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
            )
        }
    }
}

// ── The radio dock ───

/** Renders the dock face from the chrome state — PTT slab or mini-radio — and an active
 *  call replaces it. */
@Composable
private fun RadioDock(
    state: ChromeState,
    controls: CallControls,
    onPttPress: () -> Unit,
    onPttRelease: () -> Unit,
    onMiniRadioTap: () -> Unit,
) {
    // An active call takes precedence over dockFace, and the early return skips the face switch
    // entirely.
    state.call?.let {
        // The call dock gets its own height from callDockHeightDp, independent of dockHeightDp.
        CallDock(it, state.callDockHeightDp, controls)
        return
    }
    // NONE emits nothing, leaving the content slot to fill the gap above the nav bar.
    when (state.dockFace) {
        DockFace.GIANT_PTT -> PttSlab(state, onPttPress, onPttRelease)
        DockFace.MINI_RADIO -> MiniRadioBar(state, onMiniRadioTap)
        DockFace.NONE -> Unit
    }
}

/** Compact radio bar; tapping it returns to the root area of the current face.
 *  The level meter shows while someone is speaking. */
@Composable
private fun MiniRadioBar(state: ChromeState, onClick: () -> Unit) {
    // c is read once and reused for every color below.
    val c = MaterialTheme.mcColors
    // A null group picks the no-group summary and bar description, and the fallback name in the
    // title line.
    val group = state.activeGroup
    // Only a Receiving floor yields a speaker. Transmitting only recolors the indicator dot.
    val speaker = (state.floor as? FloorClaim.Receiving)?.speaker
    // The order matters: with no group, the no-group text wins even when someone is speaking.
    val summary = when {
        group == null -> stringResource(R.string.chrome_mini_radio_no_group)
        speaker != null -> stringResource(R.string.chrome_mini_radio_speaking, speaker)
        else -> stringResource(R.string.chrome_mini_radio_idle)
    }
    // Resolved during composition for use inside the meter's semantics lambda.
    val meterDescription = stringResource(R.string.chrome_mini_radio_level)
    // The accessibility label names the group to return to. Without a group it falls back to the
    // same summary shown on screen.
    val barDescription = if (group == null) summary
    else stringResource(R.string.chrome_mini_radio_return, group.name)
    // The whole row is one click target, so the summary, dot and meter do not take separate taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(state.dockHeightDp.dp)
            .defaultMinSize(minHeight = 56.dp)
            .background(c.surfaceRaised)
            .clickable(onClick = onClick)
            .semantics { contentDescription = barDescription }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The dot switches between the transmitting and accent colors, with no state for
        // receiving.
        val transmitting = state.floor is FloorClaim.Transmitting
        // A 999dp corner radius on a 32dp box makes it a circle.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    if (transmitting) c.transmitting else c.accent,
                    RoundedCornerShape(999.dp),
                ),
        )
        // weight(1f) lets the two text lines take the width the dot and meter leave.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = group?.name ?: stringResource(R.string.chrome_no_active_group),
                color = c.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            Text(
                text = summary,
                color = if (speaker != null) c.receiving else c.textMuted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        // The meter appears only while a speaker is known; a transmitting user gets no meter here.
        if (speaker != null) {
            // Passes the receiving color and a modifier that carries the meter's accessibility
            // label.
            LevelMeter(
                c.receiving,
                Modifier.semantics { contentDescription = meterDescription },
            )
        }
    }
}

/** Bottom navigation bar: the current area is emphasized and only other available
 *  areas are clickable. */
@Composable
private fun BottomNav(
    area: Area,
    barItems: List<Area>,
    areas: Set<Area>,
    onAreaChange: (Area) -> Unit,
) {
    // Colors are read once for the three item states below.
    val c = MaterialTheme.mcColors
    // Gives the bar one accessibility label as a whole, in addition to each item's own.
    val whereAmI = stringResource(R.string.chrome_nav_bar)
    // A fixed 64dp height, matching the identity band.
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).background(c.surfaceRaised)
            .semantics { contentDescription = whereAmI },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Items share the width equally through weight(1f), so four items each get a quarter.
        barItems.forEach { item ->
            val emphasized = item == area
            // An item outside areas is still drawn, in the idle color, but cannot be clicked.
            val enabled = item in areas
            // Emphasis beats availability, so the current area uses the accent color even if it is
            // not in areas.
            val contentColor = when {
                emphasized -> c.accentText
                enabled -> c.textMuted
                else -> c.idle
            }
            // Uses the same areaLabel as the status line and ScaffoldStub.
            val itemLabel = areaLabel(item)
            // Only the current item's description is wrapped in the nav_current string; the others
            // use the bare label.
            val itemDescription =
                if (emphasized) stringResource(R.string.chrome_nav_current, itemLabel) else itemLabel
            // Tapping the current item does nothing, so onAreaChange never receives the area
            // already shown.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .defaultMinSize(minHeight = 56.dp)
                    .clickable(enabled = enabled && !emphasized) { onAreaChange(item) }
                    .semantics { contentDescription = itemDescription },
                contentAlignment = Alignment.Center,
            ) {
                // A single line, so a long label is cut off rather than wrapping.
                Text(
                    text = itemLabel,
                    color = contentColor,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The push-to-talk slab: press on pointer down, release on pointer up. A dead slab
 *  ignores input. */
@Composable
private fun PttSlab(
    state: ChromeState,
    onPttPress: () -> Unit,
    onPttRelease: () -> Unit,
) {
    // The face alone drives the label, hint, colors, border style and whether input is accepted.
    val face = state.pttFace
    // DEAD disables input and switches the border to dashed.
    val dead = face == PttFace.DEAD
    // RELEASE is the face shown while talking, so it gets the transmitting colors.
    val transmitting = face == PttFace.RELEASE
    // rememberUpdatedState lets the gesture loop call the latest callbacks without restarting
    // pointerInput whenever the caller passes new lambdas.
    val currentOnPress by rememberUpdatedState(onPttPress)
    val currentOnRelease by rememberUpdatedState(onPttRelease)
    // Transmitting is checked before dead, though only one face can hold at a time.
    val container = when {
        transmitting -> MaterialTheme.mcColors.transmitting
        dead -> MaterialTheme.mcColors.surfaceSunken
        else -> MaterialTheme.mcColors.accent
    }
    val contentColor = when {
        transmitting -> MaterialTheme.mcColors.onTransmitting
        dead -> MaterialTheme.mcColors.textMuted
        else -> MaterialTheme.mcColors.onAccent
    }
    // A single label string serves as both the visible text and the accessibility description.
    val label = pttLabel(face)
    val hint = pttHint(face)
    // Stroke width and corner radius are converted to pixels because drawBehind works in pixels.
    val strokePx = with(LocalDensity.current) { 3.dp.toPx() }
    val radiusPx = with(LocalDensity.current) { 12.dp.toPx() }
    // Tall docks render the slab as a circle; shorter ones as a rounded rectangle.
    val circular = state.dockHeightDp >= ChromeGeometry.PTT_COMMS_DP
    // The same shape is used for the background and the solid border, so the two line up.
    val shape = if (circular) CircleShape else RoundedCornerShape(12.dp)
    // This exhaustive when assigns one stroke color to each of the five faces.
    val strokeColor = when (face) {
        PttFace.RELEASE -> MaterialTheme.mcColors.onTransmitting
        PttFace.HOLD_QUEUED -> MaterialTheme.mcColors.warn
        PttFace.DEAD -> MaterialTheme.mcColors.border
        PttFace.TALK, PttFace.QUEUE -> MaterialTheme.mcColors.accentText
    }
    // Solid border, dashed when the slab is dead.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .let {
                // wrapContentSize lets the circle take its own size instead of the full width.
                if (circular) it.wrapContentSize().size(state.dockHeightDp.dp)
                else it.height(state.dockHeightDp.dp)
            }
            .background(container, shape)
            .let { base ->
                if (dead) {
                    // The dashed outline is drawn behind the content on the slab's bounds, instead
                    // of using border(), which cannot take a path effect.
                    base.drawBehind {
                        // Dashes are 4 stroke widths on and 3 off. At density 2, a 3dp stroke is
                        // 6px, giving 24px dashes and 18px gaps. A radius of half the smaller side
                        // turns the rounded rectangle into the circle.
                        drawRoundRect(
                            color = strokeColor,
                            style = Stroke(
                                width = strokePx,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(4 * strokePx, 3 * strokePx),
                                ),
                            ),
                            cornerRadius = if (circular) CornerRadius(size.minDimension / 2, size.minDimension / 2)
                            else CornerRadius(radiusPx, radiusPx),
                        )
                    }
                } else {
                    // Live faces get a 5dp border, thicker than the 3dp dashed stroke.
                    base.border(5.dp, strokeColor, shape)
                }
            }
            // Keyed on `dead` so a change of face replaces the handler.
            .pointerInput(dead) {
                // Returning here installs no gesture loop, so a dead slab ignores touches. When
                // dead changes, the restart brings the loop back.
                if (dead) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false starts a press even if another handler already
                    // consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    currentOnPress()
                    // Release fires after a lift, a pointer cancellation, or the handler itself
                    // being cancelled, because it runs in finally. Each gesture that reaches this
                    // point therefore pairs one press with one release.
                    try {
                        waitForUpOrCancellation()
                    } finally {
                        currentOnRelease()
                    }
                }
            }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            // The hint is null for DEAD and TALK, so those faces show only the label.
            hint?.let {
                Text(
                    text = it,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun pttLabel(face: PttFace): String = when (face) {
    // Each of the five faces maps to its own string, and the when has no else, so a new face must
    // be added here.
    PttFace.RELEASE -> stringResource(R.string.ptt_action_release_to_stop)
    PttFace.HOLD_QUEUED -> stringResource(R.string.ptt_action_hold_queued)
    PttFace.DEAD -> stringResource(R.string.chrome_ptt_unavailable)
    PttFace.TALK -> stringResource(R.string.ptt_action_hold_to_talk)
    PttFace.QUEUE -> stringResource(R.string.chrome_ptt_hold_to_queue)
}

@Composable
private fun pttHint(face: PttFace): String? = when (face) {
    // Only RELEASE, HOLD_QUEUED and QUEUE carry a second line.
    PttFace.RELEASE -> stringResource(R.string.chrome_ptt_hint_release)
    PttFace.HOLD_QUEUED -> stringResource(R.string.chrome_ptt_hint_queued)
    PttFace.DEAD -> null
    PttFace.TALK -> null
    PttFace.QUEUE -> stringResource(R.string.chrome_ptt_hint_busy)
}

/** Minimal scaffold whose content area shows the current area's label. */
@Composable
fun ScaffoldStub(
    state: ChromeState,
    onAreaChange: (Area) -> Unit = {},
    onPttPress: () -> Unit = {},
    onPttRelease: () -> Unit = {},
) {
    // Passing null for both emergency callbacks means the chooser's first argument is false, and
    // its actions only close it.
    AppScaffold(
        state = state,
        onAreaChange = onAreaChange,
        onPttPress = onPttPress,
        onPttRelease = onPttRelease,
        onEmergencyStandDown = null,
        onEmergencyCancel = null,
    ) {
        // Fills the content slot through weight(1f), valid because the lambda runs in
        // AppScaffold's content ColumnScope.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(MaterialTheme.mcColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = areaLabel(state.area),
                color = MaterialTheme.mcColors.textMuted,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}
