/*
 * Publishes the local camera, and the microphone when allowed, into a LiveKit room whose frames
 * are encrypted with a key provider built from the preflight result. start() runs its steps in
 * order (key provider, room creation, event collection, connect, camera, microphone) and records
 * each in step so a failure can name where it stopped. Room events and PTT microphone ownership
 * are collected in coroutines on the given scope, and each one folds into a single State that is
 * pushed to the screen callback. stop() cancels both collectors, tears down the room and sends a
 * fresh empty State.
 */
package com.minotia.android.ui.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.minotia.android.data.audio.MicrophoneOwnership
import com.minotia.android.data.video.VideoPublishPreflight
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.PeerConnection

/**
 * Publishes the local camera to a LiveKit room with end-to-end encrypted frames.
 * The screen only renders [State].
 */
class VideoPublisher(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val microphoneOwnership: MicrophoneOwnership,
) : VideoPublishing {
    /**
     * Immutable snapshot; every change goes through copy() and setState(), so the callback always
     * receives a whole, consistent value.
     */
    data class State(
        val connected: Boolean = false,
        val publishing: Boolean = false,
        val e2ee: E2EEState? = null,
        val failure: String? = null,
        val localTrack: VideoTrack? = null,
        val room: Room? = null,
        val audio: VideoAudioState = VideoAudioState.NOT_GRANTED,
        /** The most recently subscribed remote video track. */
        val remoteTrack: VideoTrack? = null,
    )

    /**
     * Set by start() and cleared by stop(); start() compares it with its own room to notice a
     * stop() that ran while it was suspended.
     */
    private var room: Room? = null
    private var onState: ((State) -> Unit)? = null
    private var state = State()

    /**
     * Which step is running, so a publish failure can name its step.
     */
    var step: String = "native-init"
        private set

    /**
     * Both jobs are only cancelled by stop(); start() does not cancel jobs left by an earlier
     * start().
     */
    private var microphoneJob: Job? = null
    private var eventsJob: Job? = null

    /**
     * The field is written before the callback runs, so the next copy() starts from the value the
     * screen just received.
     */
    private fun setState(value: State) {
        state = value
        onState?.invoke(value)
    }

    override suspend fun start(
        cleared: VideoPublishPreflight.Cleared,
        onState: (State) -> Unit,
    ) {
        this.onState = onState
        step = "key-provider"
        val peer = cleared.peer
        // With a peer, the provider is built from both transport keys and identities; without one,
        // it uses only the sender's own key and identity.
        val provider = withContext(Dispatchers.IO) {
            if (peer != null) {
                VideoFrameKeyProvider.forCall(
                    appContext,
                    cleared.transportKey,
                    cleared.participantIdentity,
                    peer.transportKey,
                    peer.identity,
                    cleared.keyIndex,
                )
            } else {
                VideoFrameKeyProvider.forSender(
                    appContext,
                    cleared.transportKey,
                    cleared.participantIdentity,
                    cleared.keyIndex,
                )
            }
        }
        step = "room-create"
        // Adaptive stream and dynacast are turned off, and E2EEOptions ties every track in the
        // room to the key provider.
        val createdRoom = LiveKit.create(
            appContext,
            RoomOptions(adaptiveStream = false, dynacast = false, e2eeOptions = E2EEOptions(provider)),
            VideoAudioPolicy.overrides(),
        )
        room = createdRoom
        setState(state.copy(room = createdRoom))

        // The collector is launched before connect() is called.
        eventsJob = scope.launch {
            createdRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Connected -> setState(state.copy(connected = true))
                    is RoomEvent.Disconnected ->
                        setState(
                            state.copy(
                                connected = false,
                                publishing = false,
                                failure = event.error?.message,
                            ),
                        )
                    is RoomEvent.TrackPublished ->
                        if (event.participant == createdRoom.localParticipant) {
                            // publishing only becomes true once a camera publication with a video
                            // track exists; other local publications leave the state unchanged.
                            cameraTrackOf(createdRoom)?.let {
                                setState(state.copy(publishing = true, localTrack = it))
                            }
                        }
                    is RoomEvent.TrackSubscribed -> {
                        (event.track as? VideoTrack)?.let {
                            setState(state.copy(remoteTrack = it))
                        }
                    }
                    is RoomEvent.TrackUnsubscribed -> {
                        // Compared by identity, so unsubscribing an older track that has since
                        // been replaced does not clear the current one.
                        if (event.track === state.remoteTrack) {
                            setState(state.copy(remoteTrack = null))
                        }
                    }
                    is RoomEvent.TrackE2EEStateEvent -> setState(
                        state.copy(
                            e2ee = event.state,
                            failure = when (event.state) {
                                // Only these three states set a failure message; any other state
                                // keeps the previous failure unchanged.
                                E2EEState.ENCRYPTION_FAILED ->
                                    "Frames are NOT being encrypted (the frame cryptor failed)."
                                E2EEState.INTERNAL_ERROR ->
                                    "The frame cryptor reported an internal error."
                                E2EEState.MISSING_KEY ->
                                    "The frame cryptor has no key for this track."
                                else -> state.failure
                            },
                        ),
                    )
                    else -> Unit
                }
            }
        }

        // The URL is part of the step name, so a connect failure shows which server it tried.
        step = "connect(${cleared.livekitUrl})"
        // Each URL of each ICE server becomes its own entry, so a server with two URLs yields two
        // entries; a missing username or credential becomes an empty string. audio and video are
        // false, and the camera and microphone are enabled explicitly below.
        createdRoom.connect(
            cleared.livekitUrl,
            cleared.token,
            ConnectOptions(
                iceServers = cleared.iceServers.flatMap { server ->
                    server.urls.map { url ->
                        PeerConnection.IceServer.builder(url)
                            .setUsername(server.username.orEmpty())
                            .setPassword(server.credential.orEmpty())
                            .createIceServer()
                    }
                },
                audio = false,
                video = false,
            ),
        )
        step = "camera"
        createdRoom.localParticipant.setCameraEnabled(true)
        step = "published"
        // Falls back to the track already recorded from a TrackPublished event when no camera
        // publication is found here.
        setState(
            state.copy(
                publishing = true,
                localTrack = cameraTrackOf(createdRoom) ?: state.localTrack,
            ),
        )

        step = "microphone"
        val audioPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO,
        )
        val recordAudioGranted = audioPermission == PackageManager.PERMISSION_GRANTED
        // Combines the preflight audio grant, the RECORD_AUDIO permission and whether push-to-talk
        // currently holds the microphone.
        val audioState = VideoAudioState.of(
            cleared.audioGranted,
            recordAudioGranted,
            microphoneOwnership.pttHoldsMicrophone.value,
        )
        // Without the audio grant or the RECORD_AUDIO permission the room stays connected without a
        // microphone track.
        if (audioState == VideoAudioState.NOT_GRANTED || audioState == VideoAudioState.NO_PERMISSION) {
            setState(state.copy(audio = audioState))
            return
        }
        // Stops here if stop() ran or another start() replaced the room during the suspensions
        // above, so the microphone is not enabled on a released room.
        if (room !== createdRoom) return
        createdRoom.localParticipant.setMicrophoneEnabled(true)
        // Follow PTT microphone ownership until stop() cancels the job.
        if (room !== createdRoom) return
        microphoneJob = scope.launch {
            microphoneOwnership.pttHoldsMicrophone.collect { held ->
                val audio = VideoAudioState.of(true, true, held)
                createdRoom.localParticipant.setMicrophoneEnabled(audio.trackEnabled)
                setState(state.copy(audio = audio))
            }
        }
    }

    /**
     * Returns null when there is no camera publication or its track is not a video track.
     */
    private fun cameraTrackOf(room: Room): VideoTrack? =
        (room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack)

    /**
     * Works even if start() never ran, because every field it touches is nullable.
     */
    override fun stop() {
        // The collectors are cancelled before the room is released, so no late event can write
        // state after the reset below.
        microphoneJob?.cancel()
        microphoneJob = null
        eventsJob?.cancel()
        eventsJob = null
        room?.disconnect()
        room?.release()
        room = null
        // Sends the empty State before the callback is dropped, so the screen sees the reset.
        setState(State())
        onState = null
    }
}
