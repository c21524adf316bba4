package com.minotia.android.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.minotia.android.R
import com.minotia.android.service.BackgroundReadiness
import com.minotia.android.service.FieldReadiness
import com.minotia.android.service.ReadinessIntents
import com.minotia.android.service.ReadinessProbe
import com.minotia.android.service.SessionAlarm
import com.minotia.android.ui.Instruments

/**
 * Background-readiness card for push-to-talk from the pocket:
 *
 * - app-specific background restriction, with a one-tap fix and a re-check;
 * - the battery-optimisation exemption, requested automatically at most once
 *   while a client is live, with a one-tap fix and a re-check;
 * - exact-alarm access, with a combined warning when both power settings are missing;
 * - user-attested rows for states the app cannot detect itself, each with an
 *   "open" action and a "mark done"/undo action;
 * - the bitrate mode and the readiness probe/export controls.
 */
@Composable
fun BackgroundReadinessCard(client: AudioSessionClient?) {
    val context = LocalContext.current
    // These states are read when the card enters composition. They change afterwards through
    // the assignments in the effects and in the click handlers below, and on each resume.
    var batteryExempt by remember { mutableStateOf(BackgroundReadiness.isIgnoringBatteryOptimizations(context)) }
    var alarmsExact by remember { mutableStateOf(SessionAlarm.canScheduleExact(context)) }
    var guidanceShown by remember { mutableStateOf(false) }
    var attestedRows by remember {
        mutableStateOf(
            ReadinessProbe.rows(context).filter { it.evidence == FieldReadiness.Evidence.ATTESTED }
        )
    }
    var backgroundRestricted by remember { mutableStateOf(ReadinessProbe.isBackgroundRestricted(context)) }

    // Re-read the detectable settings whenever the screen resumes, e.g. after returning from settings.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                backgroundRestricted = ReadinessProbe.isBackgroundRestricted(context)
                batteryExempt = BackgroundReadiness.isIgnoringBatteryOptimizations(context)
                alarmsExact = SessionAlarm.canScheduleExact(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Ask for the exemption automatically at most once, and only while a client
    // is live and the exemption is missing.
    LaunchedEffect(client != null) {
        if (BackgroundReadiness.shouldRequestExemption(
                batteryExempt, BackgroundReadiness.hasAskedForExemption(context), client != null
            )
        ) {
            // This is marked before the launch, so the one automatic ask is used up even if no
            // screen opens or the launch throws.
            BackgroundReadiness.markExemptionAsked(context)
            val intent = BackgroundReadiness.batteryExemptionIntent(context)
            if (BackgroundReadiness.canOpen(context, intent)) {
                // startActivity can still throw even after canOpen passes. The failure is
                // swallowed so it cannot break the composition.
                runCatching { context.startActivity(intent) }
            }
            // startActivity returns without waiting for the user, so this re-read shows the
            // setting as it was at launch.
            batteryExempt = BackgroundReadiness.isIgnoringBatteryOptimizations(context)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        HorizontalDivider()
        Text(stringResource(R.string.ptt_readiness_title), style = MaterialTheme.typography.titleSmall)

        // App-specific background restriction.
        if (backgroundRestricted) {
            Text(
                stringResource(R.string.rg_item_battery_unrestricted_why),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // After opening the settings screen, the restriction is re-read. When it reads false,
            // this block and its button leave the card.
            OutlinedButton(
                onClick = {
                    ReadinessIntents.open(context, FieldReadiness.Item.BATTERY_UNRESTRICTED)
                    backgroundRestricted = ReadinessProbe.isBackgroundRestricted(context)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp),
            ) {
                Text(stringResource(R.string.rg_item_battery_unrestricted))
            }
        }

        Text(
            text = stringResource(
                if (batteryExempt) R.string.ptt_readiness_battery_ok
                else R.string.ptt_readiness_battery_missing
            ),
            color = if (batteryExempt) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!batteryExempt) {
            // The button disappears once the re-read reports the exemption as granted.
            OutlinedButton(
                onClick = {
                    ReadinessIntents.open(context, FieldReadiness.Item.BATTERY_OPTIMISATION_EXEMPTION)
                    batteryExempt = BackgroundReadiness.isIgnoringBatteryOptimizations(context)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp),
            ) {
                Text(stringResource(R.string.ptt_readiness_battery_action))
            }
        }

        // Battery and alarm access are independent; when the power settings are a fault
        // together, the combined warning is shown and the alarm line takes the error tone.
        val powerBothMissing = BackgroundReadiness.powerSettingsAreAFault(batteryExempt, alarmsExact)

        // Missing exact alarms on their own keep the neutral tone. The error tone appears only
        // when powerSettingsAreAFault reports the combined fault.
        Text(
            text = stringResource(
                if (alarmsExact) R.string.ptt_readiness_alarms_ok
                else R.string.ptt_readiness_alarms_missing
            ),
            color = if (alarmsExact) MaterialTheme.colorScheme.onSurfaceVariant
                else if (powerBothMissing) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!alarmsExact) {
            OutlinedButton(
                onClick = {
                    ReadinessIntents.open(context, FieldReadiness.Item.EXACT_ALARM)
                    alarmsExact = SessionAlarm.canScheduleExact(context)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp),
            ) {
                Text(stringResource(R.string.ptt_readiness_alarms_action))
            }
        }
        // Shown only for the combined fault, after both individual lines and their fix buttons.
        if (powerBothMissing) {
            // Combined diagnosis for both power settings.
            Text(
                stringResource(R.string.ptt_readiness_power_both_missing),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Instruments.ReadinessBitrateMode()

        // User-attested rows: states the app cannot detect itself, each with an
        // "open" action and a "mark done"/undo action.
        if (attestedRows.isNotEmpty()) {
            Text(
                stringResource(R.string.ptt_readiness_vendor_needed),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.rg_attested_caveat),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.rg_vendor_same_screen),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            attestedRows.forEach { row ->
                // Any other attested item is shown as the vendor background row.
                val labelRes = when (row.item) {
                    // Every attested item that is neither of these two falls back to the vendor
                    // background label.
                    FieldReadiness.Item.VENDOR_AUTO_LAUNCH -> R.string.rg_item_vendor_autolaunch
                    FieldReadiness.Item.VENDOR_SECONDARY_LAUNCH -> R.string.rg_item_vendor_secondary
                    else -> R.string.rg_item_vendor_background
                }
                // Satisfied rows use the neutral tone, and unsatisfied rows use the error tone.
                Text(
                    "${stringResource(labelRes)} — " +
                        stringResource(if (row.satisfied) R.string.rg_row_attested else R.string.rg_row_unattested),
                    color = if (row.satisfied) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = {
                        // NONE means no deep link was startable; show the manual guidance instead.
                        guidanceShown = ReadinessIntents.open(context, row.item).route == ReadinessIntents.Route.NONE
                    },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp),
                ) {
                    Text(stringResource(labelRes) + " — " + stringResource(R.string.rg_open))
                }
                OutlinedButton(
                    onClick = {
                        ReadinessProbe.attest(context, row.item, !row.satisfied)
                        attestedRows = ReadinessProbe.rows(context)
                            .filter { it.evidence == FieldReadiness.Evidence.ATTESTED }
                    },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp),
                ) {
                    // The button label follows the current state: "undo" for a satisfied row,
                    // "yes" otherwise.
                    Text(stringResource(if (row.satisfied) R.string.rg_attest_undo else R.string.rg_attest_yes))
                }
            }
            // This sits inside the attested block, so the guidance is never shown when there are
            // no attested rows, even if the flag is still true.
            if (guidanceShown) {
                Text(
                    stringResource(BackgroundReadiness.vendorGuidanceStringRes),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Readiness probe and exports.
        Instruments.ReadinessProbeAndExports(client)
    }
}
