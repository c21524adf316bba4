package com.minotia.android.data.audio

import android.media.AudioDeviceInfo
import androidx.media.AudioAttributesCompat
import com.minotia.android.data.model.DirectCall
import com.minotia.android.data.model.DirectCallState

/**
 * Whether to put the device in MODE_IN_COMMUNICATION: only when [enabled] and the
 * call's state is ACTIVE.
 */
fun callAudioModeWanted(enabled: Boolean, call: DirectCall?): Boolean =
    enabled && call?.state == DirectCallState.ACTIVE

/**
 * The communications device types to pin while [callAudioModeWanted] holds, in order
 * of preference.
 */
val CALL_ROUTE_PREFERENCE: List<Int> = listOf(
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
)

/** The first preferred device type that is available, or null if none is. */
fun callRouteFor(availableCommunicationDeviceTypes: Collection<Int>): Int? =
    CALL_ROUTE_PREFERENCE.firstOrNull { it in availableCommunicationDeviceTypes }

/** Playout usage for the given audio mode. */
fun playoutUsage(callAudio: Boolean): Int = if (callAudio) {
    // CALL_PLAYOUT_USAGE is defined as USAGE_MEDIA, so both branches return the same usage.
    // Changing call playout means editing only that constant.
    CALL_PLAYOUT_USAGE
} else {
    AudioAttributesCompat.USAGE_MEDIA
}

val CALL_PLAYOUT_USAGE: Int = AudioAttributesCompat.USAGE_MEDIA
