package com.minotia.android.data.repository

/**
 * A circular geo-fence.
 */
data class GeoFence(
    val fenceId: String,
    val name: String,
    val centerLat: Double,
    val centerLon: Double,
    val radiusMeters: Double
)
