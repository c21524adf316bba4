package com.minotia.android.service

/**
 * The outcome of [alertDecision]: only [ALERT] fires an alert, every other entry names why not.
 */
enum class AlertDecision {
    /**
     * Entries follow the order of the checks in alertDecision; the first failing check wins.
     */
    ALERT,
    NOBODY_SPEAKING,
    MY_OWN_TURN,
    SAME_TALKSPURT,
    USER_IS_WATCHING,
    TOO_SOON,
}
