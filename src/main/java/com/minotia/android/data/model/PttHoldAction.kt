package com.minotia.android.data.model

/** What a press or a release of the PTT button resolved to. The caller acts on it. */
enum class PttHoldAction {
    /** A fresh press for which a floor request was just sent. */
    REQUEST_FLOOR,

    /** A release (or abandon) that gave a held floor back. */
    RELEASE_FLOOR,

    /**
     * Nothing to do: a press while already holding, or a press in a state that blocks it, or a
     * release with nothing held (a touch up with no matching down).
     */
    IGNORE,
}
