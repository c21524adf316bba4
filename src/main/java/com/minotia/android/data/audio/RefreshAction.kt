package com.minotia.android.data.audio

/**
 * What the holding loop does about one peer's registration age — the decision alone, without a clock.
 */
enum class RefreshAction {
    /** Not yet due, or due but deferred while transmitting. */
    WAIT,

    /** Refresh now. */
    REFRESH,

    /** Past [RegistrationRefresh.LATEST_SAFE_MS] while transmitting: refresh anyway (see [RegistrationRefresh.action]). */
    REFRESH_WHILE_TRANSMITTING,
}
