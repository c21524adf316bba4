package com.minotia.android.ui.video

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.NoAudioHandler

/**
 * The LiveKit audio policy a video call is built and published under.
 *
 * The overrides are fixed at construction, so they are computed here rather than
 * repeated.
 */
object VideoAudioPolicy {

    /**
     * The output model requested for the video call: media playback rather than
     * LiveKit's communication-mode output.
     */
    fun outputType(): AudioType = AudioType.MediaAudioType()

    /**
     * The [AudioHandler] seeded at construction. A [NoAudioHandler] is passed so the
     * SDK does not install its own default handler and take over audio routing.
     */
    fun audioHandler(): AudioHandler = NoAudioHandler()

    /** The overrides every private LiveKit instance under this policy is built with. */
    fun overrides(): LiveKitOverrides =
        LiveKitOverrides(
            audioOptions = AudioOptions(
                audioOutputType = outputType(),
                audioHandler = audioHandler(),
                disableCommunicationModeWorkaround = DISABLE_COMMUNICATION_MODE_WORKAROUND,
            ),
        )

    /** Whether LiveKit's communication-mode audio workaround is turned off for video calls. */
    const val DISABLE_COMMUNICATION_MODE_WORKAROUND: Boolean = true
}
