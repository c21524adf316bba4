package com.minotia.android.service

/**
 * What the heartbeat record shows about how the service's life went.
 */
enum class LifeVerdict {
    /**
     * Nothing was recorded, so nothing can be said about the service's life.
     */
    NO_DATA,
    ALIVE_THROUGHOUT,
    ENDED_CLEANLY,
    KILLED_AND_RESTARTED,
    KILLED,
}
