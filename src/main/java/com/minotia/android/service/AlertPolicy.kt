package com.minotia.android.service

/** Minimum gap between two alerts. */
const val ALERT_COOLDOWN_MS: Long = 2_000

/**
 * Whether an alert should fire now: a pure function of the state gathered on the talkspurt edge.
 *
 * Takes `nowMillis` as an instant rather than reading the clock.
 */
fun alertDecision(context: AlertContext, cooldownMillis: Long = ALERT_COOLDOWN_MS): AlertDecision {
    val speaker = context.speakerId
    // A blank speaker ID counts as nobody speaking, just like null.
    if (speaker.isNullOrBlank()) return AlertDecision.NOBODY_SPEAKING
    if (speaker == context.myUserId) return AlertDecision.MY_OWN_TURN // my own talkspurt
    if (speaker == context.previousSpeakerId) return AlertDecision.SAME_TALKSPURT
    if (context.appInForeground && context.watchedGroupId == context.sessionGroupId) {
        return AlertDecision.USER_IS_WATCHING
    }
    val last = context.lastAlertAtMillis
    // The cooldown is strict. With last = 1000 and a 2000 ms cooldown, now = 2999 gives TOO_SOON
    // and now = 3000 alerts.
    if (last != null && context.nowMillis - last < cooldownMillis) return AlertDecision.TOO_SOON
    return AlertDecision.ALERT
}

fun AlertDecision.shouldAlert(): Boolean = this == AlertDecision.ALERT
