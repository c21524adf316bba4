package com.minotia.android.data.repository

/** Outcome of a floor request. */
sealed interface FloorRequestOutcome {
    data object Granted : FloorRequestOutcome
    /**
     * The position comes from the response and defaults to 0 when absent.
     */
    data class Queued(val position: Int) : FloorRequestOutcome
}
