package com.minotia.android.ui.map

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.minotia.android.data.location.LocationReporter

/**
 * Sends a location report now, records its outcome in [sendOutcome] and bumps [meTick].
 *
 * A null [reporter], or a null result from it, counts as [LocationReporter.SendOutcome.FAILED].
 */
suspend fun reportAndRecordSend(
    reporter: LocationReporter?,
    sendOutcome: MutableState<LocationReporter.SendOutcome?>,
    meTick: MutableIntState,
) {
    // The elvis covers both a null reporter and a null result from reportNow.
    sendOutcome.value = reporter?.reportNow() ?: LocationReporter.SendOutcome.FAILED
    // Bumped on every attempt, failures included.
    meTick.intValue += 1
}
