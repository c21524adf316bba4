package com.minotia.android.service

/**
 * Deadlines for waiting on a group attachment.
 */
object AttachmentDeadlines {
    const val PATIENCE_MS = 10_000L

    /**
     * VERDICT_MS is twice PATIENCE_MS, and both are whole multiples of TICK_MS.
     */
    const val VERDICT_MS = 20_000L

    const val TICK_MS = 1_000L
}
