package com.minotia.android.data.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.minotia.android.data.model.LocationFix
import com.minotia.android.data.model.LocationSendDecision
import com.minotia.android.data.model.locationSendDecision
import com.minotia.android.data.repository.LocationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reports this device's location to the server while started.
 *
 * Caches the latest fix from the GPS and network providers and pushes it every
 * [REPORT_INTERVAL_MILLIS] whenever [locationSendDecision] allows it. [start] begins listening and
 * reporting, [stop] ends both.
 */
class LocationReporter(
    context: Context,
    private val locationRepository: LocationRepository,
) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * SupervisorJob keeps the scope alive after a child fails or is cancelled, so start can run
     * again after stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reportingJob: Job? = null

    /**
     * Written by the listener on the main thread and read from the IO reporting loop.
     */
    @Volatile
    private var latestFix: LocationFix? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            latestFix = location.toFix()
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /** Begins listening for fixes and pushing them on an interval. Idempotent. */
    fun start() {
        // stop clears reportingJob, so a later start subscribes and launches again.
        if (reportingJob != null) return
        subscribeToProviders()
        reportingJob = scope.launch {
            while (isActive) {
                // Reporting before the delay sends the first push as soon as start runs.
                report()
                delay(REPORT_INTERVAL_MILLIS)
            }
        }
    }

    /** Stops listening and pushing. */
    fun stop() {
        reportingJob?.cancel()
        reportingJob = null
        // Safe to call when never started or when no location service exists.
        runCatching { locationManager?.removeUpdates(listener) }
    }

    private fun subscribeToProviders() {
        val manager = locationManager ?: return
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        // Each provider has its own try, so one that throws (GPS without fine location) still
        // leaves the others subscribed.
        providers.forEach { provider ->
            runCatching {
                // Seed with the last known fix when it is newer than the cached one.
                manager.getLastKnownLocation(provider)?.let { seed ->
                    val fix = seed.toFix()
                    if (fix != null && fix.timeMillis > (latestFix?.timeMillis ?: Long.MIN_VALUE)) {
                        latestFix = fix
                    }
                }
                // Updates arrive on the main looper, which needs no thread of our own.
                manager.requestLocationUpdates(
                    provider,
                    REPORT_INTERVAL_MILLIS,
                    MIN_DISTANCE_METERS,
                    listener,
                    Looper.getMainLooper(),
                )
            }
        }
    }

    /**
     * Pushes the current fix immediately rather than waiting for the next tick, and returns whether
     * it reached the server or why it didn't.
     */
    suspend fun reportNow(): SendOutcome {
        if (!hasLocationPermission(appContext)) return SendOutcome.NO_PERMISSION
        // Reads latestFix once so the checked value is the one sent.
        val fix = latestFix ?: return SendOutcome.NO_FIX
        return runCatching {
            // A false return means NO_SESSION; any exception becomes FAILED.
            if (locationRepository.reportMyLocation(fix.latitude, fix.longitude)) SendOutcome.SENT
            else SendOutcome.NO_SESSION
        }.getOrDefault(SendOutcome.FAILED)
    }

    /** The result of a manual send. */
    enum class SendOutcome { SENT, NO_PERMISSION, NO_FIX, NO_SESSION, FAILED }

    private suspend fun report() {
        val decision = locationSendDecision(latestFix, hasLocationPermission(appContext), System.currentTimeMillis())
        if (decision != LocationSendDecision.SEND) return
        val fix = latestFix ?: return
        // Failures are dropped so the loop keeps ticking; the next tick retries.
        runCatching { locationRepository.reportMyLocation(fix.latitude, fix.longitude) }
    }

    private fun Location.toFix(): LocationFix =
        LocationFix(latitude = latitude, longitude = longitude, timeMillis = time)

    companion object {
        /** How often the latest cached fix is pushed to the server. */
        const val REPORT_INTERVAL_MILLIS = 15_000L

        /** Report on every fix, however small the movement. */
        private const val MIN_DISTANCE_METERS = 0f
    }
}
