package com.minotia.android.data.model

/** Default heartbeat cadence when the server supplies no usable interval. */
const val DEFAULT_HEARTBEAT_INTERVAL_SECONDS: Double = 10.0

/** Lower bound of the heartbeat cadence, so a bad server value can't spin a tight loop. */
const val MIN_HEARTBEAT_INTERVAL_MILLIS: Long = 1_000L

/** Upper bound of the heartbeat cadence, capping a pathologically large server value. */
const val MAX_HEARTBEAT_INTERVAL_MILLIS: Long = 60_000L

/**
 * Turn the server-supplied `heartbeat_interval_seconds` into milliseconds, clamped
 * to [MIN_HEARTBEAT_INTERVAL_MILLIS]..[MAX_HEARTBEAT_INTERVAL_MILLIS]. `null`, `NaN`,
 * non-finite, or non-positive input falls back to [DEFAULT_HEARTBEAT_INTERVAL_SECONDS].
 */
fun heartbeatIntervalMillis(serverSeconds: Double?): Long {
    // NaN and infinities fail isFinite, and zero or negative values also fall back to 10 s.
    val seconds = serverSeconds?.takeIf { it.isFinite() && it > 0 }
        ?: DEFAULT_HEARTBEAT_INTERVAL_SECONDS
    // toLong truncates the fraction. For example, 0.2 s gives 200 ms, raised to 1000, and 120 s
    // gives 120000, capped at 60000.
    return (seconds * 1_000.0).toLong().coerceIn(MIN_HEARTBEAT_INTERVAL_MILLIS, MAX_HEARTBEAT_INTERVAL_MILLIS)
}

/**
 * Classify a failed heartbeat POST by HTTP status. [httpStatus] is the raw
 * status code, or null when there was no HTTP response at all. Only a 409 means
 * the floor is lost; every other status, and no response, is a transient failure.
 */
fun heartbeatFailureOutcome(httpStatus: Int?): HeartbeatOutcome =
    if (httpStatus == 409) {
        // Only HTTP 409 counts as losing the floor.
        HeartbeatOutcome.FloorLost
    } else {
        // This covers no response, 5xx and every non-409 4xx.
        HeartbeatOutcome.TransientFailure
    }
