package com.minotia.android.data.repository

/**
 * Location for one group member. [latitude]/[longitude] are null when the
 * member has no fix.
 */
data class MemberLocation(
    val userId: String,
    val latitude: Double?,
    val longitude: Double?,
    val updatedAtSeconds: Double?,
) {
    /**
     * Both coordinates must be present; a latitude or longitude on its own does not count as a
     * fix.
     */
    val hasFix: Boolean get() = latitude != null && longitude != null
}
