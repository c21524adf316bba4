/*
 * Builds the comms band in Compose: an outer column takes the rest of its parent's height, keeps
 * pinned content on top and puts everything else in one vertically scrolling column. The floor
 * field gets a minimum height equal to the space left after the optional queue strip and the link
 * line, and the same height constants size those rows. FloorFieldQueued and FloorFieldDown are
 * field bodies built on a shared centred column, and the down state draws a dashed-circle glyph on
 * a canvas. The queue strip turns a queue model into numbered pips plus an overflow count, and the
 * link line turns a LinkHealth value into one status row.
 */
package com.minotia.android.ui.floorstatus

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.minotia.android.R
import com.minotia.android.ui.scaffold.ChromeNumbers
import com.minotia.android.ui.scaffold.LinkHealth
import com.minotia.android.ui.theme.mcColors

/**
 * Lays out the comms band: [pinned] content on top, then the floor field
 * followed by the optional [QueueStrip], the [LinkLine] and [belowFold].
 *
 * The field is given a minimum height of whatever space is left after the
 * queue strip and link line (but never less than [FIELD_MIN_DP]); everything
 * below [pinned] sits in a single vertically scrolling column so a small
 * window never crops the field.
 */
@Composable
fun ColumnScope.CommsBand(
    pinned: @Composable ColumnScope.() -> Unit,
    queue: QueueStripModel?,
    link: LinkLineModel,
    field: @Composable (minHeight: Dp) -> Unit,
    belowFold: @Composable ColumnScope.() -> Unit,
) {
    // weight(1f) makes this column take whatever height the caller's column has left, which is why
    // CommsBand is a ColumnScope extension.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
    ) {
        pinned()

        // Its maxHeight is the height left after pinned content, and that value drives the field
        // height below.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // Only the queue strip and link line are subtracted; belowFold is not, so it starts
            // below the fold and is reached by scrolling. With a queue and maxHeight 500dp this
            // gives 64 + 36 = 100dp and a field of 400dp; with maxHeight 250dp the 150dp result is
            // raised to 200dp and the column scrolls.
            val belowHeight = (QUEUE_STRIP_DP.takeIf { queue != null } ?: 0) + LINK_LINE_DP
            val fieldHeight = (maxHeight - belowHeight.dp)
                .coerceAtLeast(FIELD_MIN_DP.dp)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // heightIn sets only a minimum, so field content taller than fieldHeight still
                // grows the box instead of being clipped.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = fieldHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    field(fieldHeight)
                }

                // Drawn only when queue is non-null, the same test that decides whether
                // QUEUE_STRIP_DP was subtracted above.
                queue?.let { QueueStrip(it) }
                LinkLine(link)
                belowFold()
            }
        }
    }
}

/**
 * Shared container for the field states: filled background, padding, and children centred both
 * ways with 12dp between them.
 */
@Composable
private fun FieldColumn(
    background: Color,
    description: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 16.dp, vertical = 24.dp)
            .then(
                description?.let {
                    Modifier.semantics { contentDescription = it }
                } ?: Modifier
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

@Composable
fun FloorFieldQueued(
    position: Int,
    speaker: String,
    priority: Int,
) {
    FieldColumn(background = MaterialTheme.mcColors.surface) {
        Text(
            text = ChromeNumbers.plain(position),
            color = MaterialTheme.mcColors.warn,
            style = MaterialTheme.typography.headlineLarge.copy(
                fontSize = 64.sp,
                lineHeight = 68.sp,
            ),
        )
        Text(
            text = stringResource(R.string.comms_you_are_queued),
            color = MaterialTheme.mcColors.text,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The queued-behind string takes the speaker first and the priority second as its format
        // arguments.
        Text(
            text = stringResource(R.string.comms_queued_behind, speaker, priority),
            color = MaterialTheme.mcColors.textMuted,
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun FloorFieldDown(
    title: String,
    subtitle: String,
    lines: List<Pair<String, Color>> = emptyList(),
    striking: Boolean = true,
) {
    // Captured as a plain value so the draw lambda below, which is not composable, can use it; the
    // title text reuses it.
    val warn = MaterialTheme.mcColors.warn
    FieldColumn(background = MaterialTheme.mcColors.surfaceSunken) {
        // The stroke is 6% of the 92dp glyph, about 5.5dp. The radius subtracts a full stroke from
        // the half-size, so the centred stroke stays inside the canvas. Dashes are two strokes
        // long with gaps of 1.8 strokes.
        Glyph { stroke ->
            drawCircle(
                color = warn,
                radius = size.minDimension / 2f - stroke,
                style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(
                        intervals = floatArrayOf(stroke * 2f, stroke * 1.8f),
                    ),
                ),
            )
            // The slash runs from the lower-left to the upper-right at 28% and 72% of each side.
            // Its ends sit about 0.31 of the size from the centre, inside the circle's radius of
            // about 0.44.
            if (striking) {
                drawLine(
                    color = warn,
                    start = Offset(size.width * 0.28f, size.height * 0.72f),
                    end = Offset(size.width * 0.72f, size.height * 0.28f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
        Text(
            text = title,
            color = warn,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            color = MaterialTheme.mcColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // Each extra line keeps its own colour; with the default empty list nothing is added after
        // the subtitle.
        lines.forEach { (line, color) ->
            Text(
                text = line,
                color = color,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

private const val GLYPH_DP = 92

/**
 * The canvas is square, so the stroke width passed to draw is 6% of either side, in pixels.
 */
@Composable
private fun Glyph(draw: DrawScope.(Float) -> Unit) {
    Canvas(modifier = Modifier.size(GLYPH_DP.dp)) {
        draw(size.minDimension * 0.06f)
    }
}

/**
 * Shows up to [QUEUE_PIPS_SHOWN] pips plus "+N" for the rest; if the local
 * user sits beyond that, their pip takes the last visible slot.
 */
@Composable
private fun QueueStrip(model: QueueStripModel) {
    val shown = model.queue.take(QUEUE_PIPS_SHOWN).toMutableList()
    // Is -1 when the local user is not in the queue, so the replacement below is skipped.
    val myIndex = model.queue.indexOfFirst { it.userId == model.myUserId }
    // Example: eight entries with the user at index 5 gives pips for entries 0, 1 and 5 and an
    // overflow of 5. The hidden count includes entry 2, which was displaced. Because the queue has
    // more than myIndex entries, shown holds QUEUE_PIPS_SHOWN items here.
    if (myIndex >= QUEUE_PIPS_SHOWN) {
        shown[shown.lastIndex] = model.queue[myIndex]
    }

    val overflow = model.queue.size - shown.size
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(QUEUE_STRIP_DP.dp)
            .background(MaterialTheme.mcColors.surfaceRaised)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.comms_queue_label),
            color = MaterialTheme.mcColors.textMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        shown.forEach { speaker ->
            val index = model.queue.indexOf(speaker) + 1
            val mine = speaker.userId == model.myUserId
            // The user's own pip uses a localized label with the position; other pips show the
            // position and the user id.
            val pip = if (mine) {
                stringResource(R.string.comms_queue_pip_you, index)
            } else {
                "${ChromeNumbers.plain(index)} · ${speaker.userId}"
            }
            Pip(label = pip, highlighted = mine)
        }
        if (overflow > 0) {
            Pip(label = "+${ChromeNumbers.plain(overflow)}", highlighted = false, muted = true)
        }
    }
}

/**
 * One-line link status: codec, round-trip time and loss while online, a
 * warning when there is no session, and nothing (no dot) while unknown.
 */
@Composable
private fun LinkLine(model: LinkLineModel) {
    val link = model.link
    // Unknown also maps to ok here, but no dot is drawn for it.
    val color = when (link) {
        is LinkHealth.Offline -> MaterialTheme.mcColors.warn
        else -> MaterialTheme.mcColors.ok
    }
    // Online joins the codec, the round-trip time and the loss, dropping any that are null, with "
    // · " between them. If all three are null the generic online label is shown. For example, no
    // codec, 42 ms and no loss give "42 ms".
    val text = when (link) {
        is LinkHealth.Online -> listOfNotNull(
            model.codec,
            link.roundTripMillis?.let { "${ChromeNumbers.plain(it)} ms" },
            link.lossPercent?.let { "${stringResource(R.string.comms_link_loss, ChromeNumbers.percent(it))}" },
        ).ifEmpty { listOf(stringResource(R.string.chrome_link_online)) }
            .joinToString(" · ")
        // Offline and Unknown are matched as single values and Online by type; the when has no
        // else branch, so these cases are its only ones.
        LinkHealth.Offline -> stringResource(R.string.comms_link_no_session)
        LinkHealth.Unknown -> ""
    }

    // The fixed LINK_LINE_DP height matches what CommsBand subtracts. maxLines = 1 on the text
    // keeps long status strings from growing the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(LINK_LINE_DP.dp)
            .background(MaterialTheme.mcColors.background)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 999dp corner radius on an 8dp box draws a circle.
        if (link !is LinkHealth.Unknown) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(color, RoundedCornerShape(999.dp)),
            )
        }
        Text(
            text = text,
            color = when (link) {
                is LinkHealth.Offline -> MaterialTheme.mcColors.warn
                else -> MaterialTheme.mcColors.textMuted
            },
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/**
 * A highlighted pip gets a 2dp warn-coloured border and any other pip a 1dp plain border; muted
 * only dims the text, as for the overflow count.
 */
@Composable
private fun Pip(
    label: String,
    highlighted: Boolean,
    muted: Boolean = false,
) {
    val shape = RoundedCornerShape(8.dp)
    val border = if (highlighted) {
        MaterialTheme.mcColors.warn
    } else {
        MaterialTheme.mcColors.border
    }
    // defaultMinSize keeps pips at least 40dp square while letting longer labels widen them.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = PIP_DP.dp, minHeight = PIP_DP.dp)
            .background(MaterialTheme.mcColors.surface, shape)
            .border(if (highlighted) 2.dp else 1.dp, border, shape)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (muted) MaterialTheme.mcColors.textMuted else MaterialTheme.mcColors.text,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

// Fixed heights of the comms band's parts, in dp.
const val FIELD_MIN_DP = 200
/**
 * Used both for the strip's own height and for the space CommsBand reserves, so the field sizing
 * stays in step with the strip.
 */
const val QUEUE_STRIP_DP = 64
const val LINK_LINE_DP = 36

private const val PIP_DP = 40
/**
 * Must be at least 1, because the last visible slot is overwritten when the user sits beyond it.
 */
private const val QUEUE_PIPS_SHOWN = 3
