/*
 * Result of locationSendDecision: SEND, or why the fix is skipped.
 */
package com.minotia.android.data.model

enum class LocationSendDecision {
    SEND,
    SKIP_PERMISSION_DENIED,
    SKIP_NO_FIX,
    SKIP_OUT_OF_RANGE,
    SKIP_STALE,
}
