package com.minotia.android.data.model

/**
 * Coordinates are not range-checked here; isValidCoordinate does that before sending.
 */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    /** Время фикса, epoch millis. */
    val timeMillis: Long,
)
