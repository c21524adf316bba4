package com.minotia.android.data

/**
 * Who owns the PTT session: the service or the screen.
 */
object PttSessionConfig {
    /** Interval between life-log lines. */
    const val LIFE_LOG_INTERVAL_MS: Long = 60_000L

    /**
     * While true, the service owns the PTT session and the screen does not own the floor socket.
     */
    const val SERVICE_OWNED: Boolean = true

    /** The screen owns the floor socket only when the service does not. */
    fun screenOwnsFloorSocket(): Boolean = !SERVICE_OWNED
}
