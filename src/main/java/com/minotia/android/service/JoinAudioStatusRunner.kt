package com.minotia.android.service

import com.minotia.android.data.audio.PttAudioPipeline

/**
 * Forwards the audio pipeline's status onto the service's audio-status flow
 * for the lifetime of a join.
 */
internal class JoinAudioStatusRunner(
    private val pipeline: PttAudioPipeline,
    private val service: PttSessionService,
) {

    /**
     * Suspends while the status flow emits; cancel the calling coroutine to stop forwarding.
     */
    suspend fun execute() {
        pipeline.status.collect(JoinStatusCollector(service))
    }
}
