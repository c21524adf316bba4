package com.minotia.android.service

/**
 * What an attachment wait is stuck *at*. [NONE] means nothing is stalled.
 */
enum class AttachmentStall {
    NONE,

    /** Identity has not been checked yet. */
    READING_IDENTITY,

    /** Identity check found no identity. Terminal. */
    NO_IDENTITY,

    /** The service start has not been requested. */
    SERVICE_NOT_STARTED,

    /** Started, but the binder has not connected. */
    SERVICE_NOT_BOUND,

    /** Started and bound, yet the service shows no activity. */
    SERVICE_IDLE,

    /** The join is in flight. */
    JOIN_IN_FLIGHT,

    /** The join failed. Terminal. */
    JOIN_FAILED,

    /** The service's phase belongs to another group. */
    OTHER_GROUP,

    /** The group joined, but no floor state has been received. */
    NO_FLOOR_STATE,
    /**
     * Only NO_IDENTITY and JOIN_FAILED are terminal; every other stall, NONE included, may still
     * clear.
     */
    ;

    /** Whether this stall is terminal. */
    val isTerminal: Boolean
        get() = this == NO_IDENTITY || this == JOIN_FAILED
}
