/*
 * Reusable Compose building blocks for field screens: action buttons, bordered cards, status
 * pills, an error panel, a full-screen spinner and an animated level meter. Every piece reads its
 * palette from MaterialTheme.mcColors when it composes, so changing the theme restyles them all.
 * The pieces hold no state of their own; only the level meter keeps an animation transition.
 * AccentStripeCard builds on FieldCard by placing a Row inside the card's padded Column.
 */
package com.minotia.android.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.minotia.android.ui.theme.mcColors

/**
 * The stripe width is also reused as its corner radius. Both constants are plain Ints and become
 * dp where they are used.
 */
private const val ACCENT_STRIPE_DP = 4
/**
 * The stripe has a fixed height, so it does not grow with the content; in taller content it stays
 * vertically centered.
 */
private const val ACCENT_STRIPE_HEIGHT_DP = 48

/**
 * Primärhandling i accentfärg med onAccent-text; sekundäråtgärd som
 * konturknapp med kraftig kant.
 */
@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    contentDescription: String = text,
) {
    val colors = MaterialTheme.mcColors
    // A busy button is disabled even when enabled is true, so taps made while busy never reach
    // onClick. The semantics block replaces the spoken label, which defaults to the visible text.
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .semantics { this.contentDescription = contentDescription },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
        ),
    ) {
        // The spinner sits before the label inside the button's horizontal content, and its end
        // padding keeps the two apart.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.heightIn(min = 24.dp).padding(end = 8.dp),
                color = colors.onAccent,
                strokeWidth = 3.dp,
            )
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Unlike PrimaryAction, this button has no busy state and does not fill the width. Its minimum
 * height is 56dp instead of 64dp.
 */
@Composable
fun SecondaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = text,
) {
    val colors = MaterialTheme.mcColors
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .defaultMinSize(minHeight = 56.dp)
            .semantics { this.contentDescription = contentDescription },
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(2.dp, colors.borderStrong),
    ) {
        // An explicit text color overrides the button's content color, so the label stays
        // colors.text even when the button is disabled.
        Text(text, color = colors.text, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Skugglös fältbricka med tunn kant. Standardbakgrunden är surface.
 */
@Composable
fun FieldCard(
    modifier: Modifier = Modifier,
    bordered: Boolean = true,
    color: Color = MaterialTheme.mcColors.surface,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.mcColors
    // When bordered is false the border is null, so no outline is drawn. The color default is read
    // from the theme at the call site.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = color,
        border = if (bordered) BorderStroke(1.dp, colors.border) else null,
    ) {
        // Content stacks vertically inside 16dp of padding, so callers do not need to add their
        // own inset.
        Column(modifier = Modifier.padding(16.dp)) {
            content()
        }
    }
}

/**
 * Utan [onTint]: kontur och text i [tint]. Med [onTint]: fylld med [tint]
 * och text i [onTint].
 */
@Composable
fun StatusPill(
    text: String,
    tint: Color,
    modifier: Modifier = Modifier,
    onTint: Color? = null,
) {
    // Example: with onTint null the pill has a surface background, a 2dp border in tint and text
    // in tint. With onTint white it is filled with tint, has no border and shows white text.
    val filled = onTint != null
    // A 999dp radius is larger than half of any realistic height. The shape is limited to a full
    // half-round at each end.
    Surface(
        modifier = modifier.defaultMinSize(minHeight = 40.dp),
        shape = RoundedCornerShape(999.dp),
        color = if (filled) tint else MaterialTheme.mcColors.surface,
        border = if (filled) null else BorderStroke(2.dp, tint),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = onTint ?: tint,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Felmeddelande i klartext med valfri detaljrad och valfri åtgärd.
 */
@Composable
fun ErrorPanel(
    message: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.mcColors
    // The 2dp danger-colored border is what marks this panel as an error. The raised surface sets
    // it apart from ordinary cards.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceRaised,
        border = BorderStroke(2.dp, colors.danger),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(message, color = colors.text, style = MaterialTheme.typography.bodyMedium)
            // A null detail adds nothing. An empty string still adds a Text and an 8dp gap.
            if (detail != null) {
                Text(detail, color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
            }
            // The action slot comes last. When it is null, no child and no extra spacing are
            // added.
            action?.invoke()
        }
    }
}

@Composable
fun ScreenLoading(modifier: Modifier = Modifier) {
    // Fills all the space it is given and centers the spinner, for screens that have nothing to
    // show yet.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            color = MaterialTheme.mcColors.accent,
            strokeWidth = 4.dp,
        )
    }
}

/**
 * Animerad nivåmätare: [count] staplar med olika takt så de inte pulserar i takt.
 */
@Composable
fun LevelMeter(
    color: Color,
    modifier: Modifier = Modifier,
    count: Int = 4,
    heightDp: Int = 16,
) {
    // A single transition drives all the bars, and each bar adds its own animation to it.
    val infinite = rememberInfiniteTransition(label = "level")
    Row(
        modifier = modifier.height(heightDp.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The duration grows by 90ms per bar: bar 0 takes 420ms and bar 3 takes 690ms. Because of
        // this the bars drift out of phase. Reverse mode swings each bar 0.35→1→0.35, and a count
        // of 0 leaves the row empty.
        repeat(count) { bar ->
            val height by infinite.animateFloat(
                initialValue = 0.35f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 420 + bar * 90),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "bar$bar",
            )
            // Height is a fraction of heightDp, and bottom alignment makes the bars grow upward.
            // At 16dp a bar ranges from about 5.6dp to 16dp.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight(height)
                    .background(color),
            )
        }
    }
}

/**
 * FieldCard med en färgad stapel till vänster om innehållet.
 */
@Composable
fun AccentStripeCard(
    accent: Color,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The Row sits inside FieldCard's padded Column. The caller's content runs with a RowScope
    // receiver, so it can use weight and align after the stripe and its 12dp gap.
    FieldCard(modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Box(
                    modifier = Modifier
                        .width(ACCENT_STRIPE_DP.dp)
                        .height(ACCENT_STRIPE_HEIGHT_DP.dp)
                        .background(accent, RoundedCornerShape(ACCENT_STRIPE_DP.dp)),
                )
                Spacer(Modifier.width(12.dp))
                content()
            },
        )
    }
}
