package com.minotia.android.service

/** The device's audio state that decides which stream an alert can use. */
data class AlertAudioState(
    val ringerSilenced: Boolean,
    val ringVolume: Int,
    val mediaVolume: Int,
    val alarmVolume: Int = 0,
)
