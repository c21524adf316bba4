/*
 * Decides whether a location fix may be sent. Checks run in fixed order (permission, presence,
 * coordinate range, age), so the first failing check names the skip reason.
 */
@file:JvmName("LocationFixKt")

package com.minotia.android.data.model

/** Свежесть фикса, старше которой считаем его устаревшим и не шлём (5 мин). */
const val MAX_FIX_AGE_MILLIS: Long = 5 * 60 * 1_000L

fun locationSendDecision(
    fix: LocationFix?,
    permissionGranted: Boolean,
    nowMillis: Long,
    maxFixAgeMillis: Long = MAX_FIX_AGE_MILLIS,
): LocationSendDecision = when {
    !permissionGranted -> LocationSendDecision.SKIP_PERMISSION_DENIED
    fix == null -> LocationSendDecision.SKIP_NO_FIX
    !isValidCoordinate(fix.latitude, fix.longitude) -> LocationSendDecision.SKIP_OUT_OF_RANGE
    // With the default 300000 ms limit, a fix at 0 and now 300001 gives SKIP_STALE, while now
    // 300000 still sends.
    nowMillis - fix.timeMillis > maxFixAgeMillis -> LocationSendDecision.SKIP_STALE
    else -> LocationSendDecision.SEND
}

fun isValidCoordinate(latitude: Double, longitude: Double): Boolean =
    latitude in -90.0..90.0 && longitude in -180.0..180.0
