package com.minotia.android.service

/** Picks the first stream that can be heard: the ringer unless it is silenced or at zero, then media,
 *  then alarm, else [AlertStream.NONE]. */
fun alertStream(state: AlertAudioState): AlertStream = when {
    // A silenced ringer is skipped even when ring volume is above zero. Alarm is tried only when
    // media is at zero.
    !state.ringerSilenced && state.ringVolume > 0 -> AlertStream.RINGTONE
    state.mediaVolume > 0 -> AlertStream.MEDIA
    state.alarmVolume > 0 -> AlertStream.ALARM
    else -> AlertStream.NONE
}

/** Whether a sound actually comes out on this stream. */
fun AlertStream.isAudible(): Boolean = this != AlertStream.NONE

/** Whether no stream is audible at all. */
fun AlertStream.cannotBeHeard(): Boolean = this == AlertStream.NONE
