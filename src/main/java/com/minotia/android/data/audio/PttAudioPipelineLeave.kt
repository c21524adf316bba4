package com.minotia.android.data.audio

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Session-end cleanup that survives the very cancellation that triggered it.
 *
 * Unregistering and closing run under [NonCancellable], so the unregister
 * and the socket close run to completion even when the calling coroutine
 * has already been cancelled.
 */
internal suspend fun leaveOnNonCancellable(wasRegistered: Boolean, pipeline: PttAudioPipeline) {
    // Unregistering happens before the socket closes.
    withContext(NonCancellable) {
        if (wasRegistered) pipeline.unregisterQuietly()
        // The socket is closed whether or not registration had succeeded.
        pipeline.socket.close()
    }
}
