@file:JvmName("LocationRepositoryKt")

package com.minotia.android.data.repository

/**
 * Coordinates and timestamp are kept only when both latitude and longitude are present.
 */
fun memberLocationOf(
    userId: String?,
    latitude: Double?,
    longitude: Double?,
    updatedAtSeconds: Double?,
): MemberLocation = MemberLocation(
    userId = userId.orEmpty(),
    latitude = if (latitude != null && longitude != null) latitude else null,
    longitude = if (latitude != null && longitude != null) longitude else null,
    updatedAtSeconds = if (latitude != null && longitude != null) updatedAtSeconds else null,
)

/** Malformed fences (missing centre, non-positive radius) map to null rather than bad pins. */
fun geoFenceOf(
    fenceId: String?,
    name: String?,
    centerLat: Double?,
    centerLon: Double?,
    radiusMeters: Double?,
): GeoFence? {
    // All three geometry values are required, so a fence with no radius is dropped too.
    if (centerLat == null || centerLon == null || radiusMeters == null) return null
    // Zero counts as invalid as well, so radius 0.0 or -5.0 both give null.
    if (radiusMeters <= 0.0) return null
    // Only geometry is checked. A missing id or name becomes an empty string.
    return GeoFence(fenceId.orEmpty(), name.orEmpty(), centerLat, centerLon, radiusMeters)
}
