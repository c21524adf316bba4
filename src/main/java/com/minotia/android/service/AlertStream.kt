package com.minotia.android.service

/**
 * The stream an alert actually found an output for. [NONE] means not even the alarm stream is audible.
 */
enum class AlertStream { RINGTONE, MEDIA, ALARM, NONE }
