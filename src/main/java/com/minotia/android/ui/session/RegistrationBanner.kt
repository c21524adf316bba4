package com.minotia.android.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.minotia.android.R
import com.minotia.android.data.audio.RegistrationStanding
import com.minotia.android.service.AudioSnapshot
import com.minotia.android.ui.theme.mcColors

/**
 * Surfaces a registration problem — and only a problem. Renders nothing while registration is
 * [RegistrationStanding.HELD]; an unknown standing is treated as held.
 */
@Composable
public fun RegistrationBanner(snapshot: AudioSnapshot, modifier: Modifier = Modifier) {
    // valueOf throws for an unknown or empty name. Falling back to HELD hides the banner instead
    // of failing composition.
    val standing =
        runCatching { RegistrationStanding.valueOf(snapshot.registrationStanding) }
            .getOrDefault(RegistrationStanding.HELD)
    if (standing == RegistrationStanding.HELD) return

    // Any standing other than HELD or LOST renders as at-risk.
    val lost = standing == RegistrationStanding.LOST
    val colors = MaterialTheme.mcColors
    // Lost uses the danger colour, at-risk the warning colour. The warning colour is an ink solved
    // against the background, so the background colour is the text that reads on it.
    val container = if (lost) colors.danger else colors.warn
    val onContainer = if (lost) colors.onDanger else colors.background

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(container)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text =
                stringResource(
                    if (lost) R.string.registration_lost_title else R.string.registration_at_risk_title
                ),
            color = onContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text =
                if (lost) {
                    stringResource(R.string.registration_lost_body)
                } else {
                    // The age is shown in whole seconds, truncated: 12_999 ms shows 12. A null age
                    // shows 0.
                    stringResource(
                        R.string.registration_at_risk_body,
                        ((snapshot.registrationAgeMs ?: 0L) / 1_000L).toInt(),
                    )
                },
            color = onContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Names the reported registration failure, if there is one.
        snapshot.registrationFailure?.takeIf(String::isNotEmpty)?.let { why ->
            Text(
                text = stringResource(R.string.registration_lost_reason, why),
                color = onContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
