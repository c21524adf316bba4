@file:JvmName("GroupAudioModeKt")

package com.minotia.android.data.model

/**
 * Whether the floor heartbeat keepalive applies in the CURRENT mode.
 * DUPLEX has no floor, so the heartbeat does not apply there.
 */
fun floorHeartbeatApplies(mode: GroupAudioMode): Boolean = mode !is GroupAudioMode.Duplex

/**
 * With an ACTIVE direct call (and [enabled]) and a valid peer, the group mode
 * is [GroupAudioMode.Idle] and a [GroupAudioMode.Duplex] mode is returned
 * alongside it; otherwise the group floor verdict decides with no duplex mode.
 * A blank peer or one equal to [myUserId] counts as no peer.
 */
fun duplexAwareMode(
    currentSpeaker: FloorSpeaker?,
    myUserId: String?,
    call: DirectCall?,
    enabled: Boolean,
): DuplexAwareModes {
    val groupMode = groupAudioMode(currentSpeaker, myUserId)
    // Duplex overrides the floor: even when the local user holds it, the group mode is reported as
    // Idle.
    if (enabled && call != null && call.state == DirectCallState.ACTIVE) {
        val peer = call.peerOf(myUserId)
            ?.takeIf { !it.isNullOrBlank() && it != myUserId }
        if (peer != null) return DuplexAwareModes(GroupAudioMode.Idle, GroupAudioMode.Duplex(peer))
    }
    return DuplexAwareModes(groupMode, null)
}

/** Derive the [GroupAudioMode] from the current speaker and the local user id. */
fun groupAudioMode(
    currentSpeaker: FloorSpeaker?,
    myUserId: String?,
): GroupAudioMode {
    // A blank speaker id counts as a free floor, not as Listening to an empty id.
    val speakerId = currentSpeaker?.userId?.takeIf { it.isNotBlank() } ?: return GroupAudioMode.Idle
    // With a null myUserId every speaker, including the local user, reads as Listening.
    return if (myUserId != null && speakerId == myUserId) {
        GroupAudioMode.Transmitting
    } else {
        GroupAudioMode.Listening(speakerId)
    }
}
