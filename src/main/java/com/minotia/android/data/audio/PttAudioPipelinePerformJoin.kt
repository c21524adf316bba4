package com.minotia.android.data.audio

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the active receiver of a join in the given scope.
 */
internal suspend fun CoroutineScope.runActiveReceiver(activeReceiver: GroupAudioReceiver) {
    // The receiver is handed the caller's own scope, so its lifetime is tied to that scope.
    activeReceiver.run(this)
}
