package com.minotia.android.data.audio

/**
 * The secure receive pipeline's cumulative outcome counters.
 */
data class SecureReceiveCounters(
    val authenticationFailures: Int = 0,
    val unknownKey: Int = 0,
    val unkeyed: Int = 0,
    val unattributed: Int = 0,
    val unattributedTail: Int = 0,
    val unattributedLongAfter: Int = 0,
    val unattributedNotRtp: Int = 0,
    val authTooShort: Int = 0,
    val authSrtp: Int = 0,
) {
    /** Sum of authentication failures, unknown-key and unkeyed packets. */
    val total: Int get() = authenticationFailures + unknownKey + unkeyed
}
