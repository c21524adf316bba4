package com.minotia.android.service

/**
 * A single observation of attachment progress — one snapshot of the facts the classifier needs.
 */
data class AttachmentProgress(
    /** Whether identity has been checked. */
    val identityChecked: Boolean = false,
    /** Whether identity had resolved to a stored record. */
    val identityResolved: Boolean = false,
    /** Whether a service start has been requested. */
    val serviceStartRequested: Boolean = false,
    /** Whether the binder has connected. */
    val binderConnected: Boolean = false,
    /** The service's latest phase, or null when none has been seen yet. */
    val phase: ServiceSessionPhase? = null,
    /** The phase belongs to a *different* group. */
    val phaseBelongsToAnotherGroup: Boolean = false,
    /** A floor state has been received. */
    val floorStateReceived: Boolean = false,
    /** Time spent waiting, to date. */
    val waitedMs: Long = 0,
)
