package com.minotia.android.data.model

// Signalling renewal: keep a direct call alive by re-signalling it periodically.
// Pure timing, kept free of any socket or HTTP code.
object DirectCallRenewal {
    /** Regular renewal cadence: 5 minutes. */
    const val INTERVAL_MILLIS = 5 * 60_000L

    /** Retry in 30 s on a transient failure (network drop or 5xx), not stop. */
    const val RETRY_MILLIS = 30_000L

    /**
     * The delay before the next renewal — [INTERVAL_MILLIS] on success or a refusal,
     * [RETRY_MILLIS] on a transient failure — or null to stand down because the call
     * is confirmed gone (`not_in_call` / `not_ringing` / `not_a_party`).
     */
    fun nextDelayMillis(outcome: CallActionOutcome): Long? = when (outcome) {
        // A success and a non-gone refusal both keep the regular cadence.
        CallActionOutcome.Done -> INTERVAL_MILLIS
        is CallActionOutcome.Transient -> RETRY_MILLIS
        // This is the only outcome that stops renewal, because there is no call left to renew.
        CallActionOutcome.CallGone -> null
        is CallActionOutcome.Refused -> INTERVAL_MILLIS
    }
}
