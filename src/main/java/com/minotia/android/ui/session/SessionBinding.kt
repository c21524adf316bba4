package com.minotia.android.ui.session

import com.minotia.android.service.AudioProcessHealth

/**
 * The UI's view of the audio session. `connected` is true while a session client is bound.
 */
data class SessionBinding(
    val session: AudioSessionClient?,
    val bindAccepted: Boolean,
    val health: AudioProcessHealth = AudioProcessHealth()
) {
    /**
     * Depends only on session, so an accepted bind with no client yet still reads as not
     * connected.
     */
    val connected: Boolean get() = session != null
}
