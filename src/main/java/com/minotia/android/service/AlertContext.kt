package com.minotia.android.service

/**
 * Everything the alert rules look at, gathered from live state when a talkspurt starts.
 */
data class AlertContext(
    /** The new speaker, or null when nobody holds the floor. */
    val speakerId: String?,
    /** The previous floor holder — tells a fresh talkspurt from a repeated one. */
    val previousSpeakerId: String?,
    val myUserId: String,
    /** The group of the current session. */
    val sessionGroupId: String,
    val appInForeground: Boolean,
    val watchedGroupId: String?,
    val lastAlertAtMillis: Long?,
    val nowMillis: Long,
)
