package com.minotia.android.ui.location

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.minotia.android.data.location.LocationReporter
import com.minotia.android.data.location.hasLocationPermission
import com.minotia.android.data.repository.LocationRepository

/**
 * Keeps a [LocationReporter] running for as long as location permission is granted, requesting it if needed.
 *
 * Creates the reporter for [locationRepository], asks for `ACCESS_FINE_LOCATION` + `ACCESS_COARSE_LOCATION` on first
 * composition if not already granted, and starts/stops reporting accordingly. The reporter is stopped when this
 * composable leaves composition. Returns that reporter for the caller.
 */
@Composable
fun LocationReportingEffect(locationRepository: LocationRepository): LocationReporter {
    val context = LocalContext.current
    val reporter = remember(locationRepository) { LocationReporter(context, locationRepository) }
    // Checked once when first composed. After that it changes only through the permission result
    // below.
    val permitted = remember { mutableStateOf(hasLocationPermission(context)) }
    // Any single grant counts as permitted, so coarse location alone is enough to start reporting.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        permitted.value = results.values.any { it }
    }
    // Keyed on Unit, so the request runs once per entry into composition and is not repeated after
    // a denial.
    LaunchedEffect(Unit) {
        if (!permitted.value) {
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // Keyed on the permission state. A change disposes the old effect, stopping the reporter, then
    // starts it again only if now permitted.
    DisposableEffect(reporter, permitted.value) {
        if (permitted.value) reporter.start()
        onDispose { reporter.stop() }
    }
    return reporter
}
