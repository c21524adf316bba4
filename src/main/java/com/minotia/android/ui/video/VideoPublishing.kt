package com.minotia.android.ui.video

import com.minotia.android.data.video.VideoPublishPreflight
import io.livekit.android.room.track.TrackException

/**
 * The seam between the video screen's connect sequencing and the frame engine.
 *
 * This interface is what [VideoPublisher] is seen *as*, so the screen can be
 * tested against a substitute.
 */
interface VideoPublishing {

    /**
     * Starts publishing for a cleared preflight, reporting each state change
     * through [onState].
     */
    @Throws(TrackException.PublishException::class)
    suspend fun start(
        cleared: VideoPublishPreflight.Cleared,
        onState: (VideoPublisher.State) -> Unit,
    )

    /** Stops publishing. */
    fun stop()
}
