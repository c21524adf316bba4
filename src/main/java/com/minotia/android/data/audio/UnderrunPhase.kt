package com.minotia.android.data.audio

/** When playout ran dry, relative to the receive queue settling. */
enum class UnderrunPhase {
    /** Nothing ran dry. */
    NONE,

    /** Ran dry while the queue was still settling. */
    WHILE_SETTLING,

    /** Ran dry after the queue settled. */
    AFTER_SETTLING,
}
