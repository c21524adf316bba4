package com.minotia.android.data.model

/**
 * The group audio mode together with the duplex call's mode, which is null when
 * there is no call.
 */
data class DuplexAwareModes(
    val group: GroupAudioMode,
    val call: GroupAudioMode.Duplex?,
)
