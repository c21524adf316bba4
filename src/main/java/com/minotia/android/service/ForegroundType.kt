package com.minotia.android.service

/**
 * Whether the foreground service type includes the microphone type.
 */
fun claimsMicrophone(type: Int): Boolean =
    type and FOREGROUND_TYPE_MICROPHONE != 0

/**
 * The foreground service type to start with: microphone plus media playback
 * only when recording is allowed and the mic is in use, media playback
 * otherwise.
 */
fun foregroundServiceType(canRecord: Boolean, micInUse: Boolean): Int =
    if (canRecord && micInUse) FOREGROUND_TYPE_MICROPHONE or FOREGROUND_TYPE_MEDIA_PLAYBACK else FOREGROUND_TYPE_MEDIA_PLAYBACK

/** Values of FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK and FOREGROUND_SERVICE_TYPE_MICROPHONE,
 *  kept as literals. */
const val FOREGROUND_TYPE_MEDIA_PLAYBACK = 2
/**
 * Microphone plus media playback combine to 0x82 (130). claimsMicrophone tests only the 0x80 bit,
 * so 2 alone gives false.
 */
const val FOREGROUND_TYPE_MICROPHONE = 0x80
