/*
 * Renders the video-publishing screen from the view model's UI state flow: Idle offers to start
 * (or to request the camera permission first), Preparing shows progress, Streaming shows the local
 * preview (plus the remote camera in a call) with an encryption panel, and Refused explains why
 * streaming was refused. Preview and remote views go through TrackRenderer, which attaches a
 * TextureViewRenderer to a LiveKit track. That renderer is detached on pause and rebuilt after
 * each later resume, using a counter from rememberResumeGeneration. Leaving the composition always
 * calls viewModel.stop(), so every exit path shares that one teardown.
 */
package com.minotia.android.ui.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.minotia.android.ui.components.PrimaryAction
import com.minotia.android.ui.components.SecondaryAction
import com.minotia.android.ui.theme.mcColors
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * Camera preview with the encryption status, or the typed refusal when the
 * session is not streaming.
 */
@Composable
fun VideoPublishScreen(
    viewModel: VideoPublishViewModel,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    // The permission is read once when the screen is first composed and kept in remembered state.
    // After that only the launcher result changes it.
    var hasCamera by remember { mutableStateOf(context.hasCameraPermission()) }

    // On a grant, the Idle button changes from "Allow camera" to "Start streaming". On a denial it
    // keeps asking for the camera.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamera = granted }

    // Keyed on Unit, so the effect is set up once. stop runs when the screen leaves composition,
    // whether through Back, Hang up or a parent removing it.
    DisposableEffect(Unit) { onDispose { viewModel.stop() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A call gets a fixed title, while live video names the room target.
        Text(
            if (viewModel.isCall) "Video call"
            else "Live video — ${viewModel.roomTargetId}",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.mcColors.text,
        )

        // Binding the state to current lets each branch read the matched subtype's own fields,
        // such as publisher and cleared in Streaming.
        when (val current = state) {
            is VideoPublishViewModel.UiState.Idle -> {
                Text(
                    "Not streaming. The camera is closed.",
                    color = MaterialTheme.mcColors.textMuted,
                )
                // One button does two jobs. Without the camera permission it only launches the
                // request, and streaming starts on a second tap once permission is granted.
                PrimaryAction(
                    text = if (hasCamera) "Start streaming" else "Allow camera",
                    onClick = {
                        if (hasCamera) viewModel.start()
                        else cameraLauncher.launch(Manifest.permission.CAMERA)
                    },
                )
            }
            is VideoPublishViewModel.UiState.Preparing -> {
                // Preparing offers no action of its own; only the Back button below is available.
                Text(
                    "Checking the licence, membership and the video key…",
                    color = MaterialTheme.mcColors.textMuted,
                )
            }
            is VideoPublishViewModel.UiState.Streaming -> {
                // A call shows the remote view above the operator's own preview
                // so both ends of the call are visible.
                if (viewModel.isCall) {
                    // The remote view uses the same room as the local preview. The peer's mcId is
                    // used only in the placeholder text.
                    RemoteView(
                        remoteTrack = current.publisher.remoteTrack,
                        room = current.publisher.room,
                        peerName = current.cleared.peer?.mcId,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(3f / 4f),
                    )
                }
                CameraPreview(
                    track = current.publisher.localTrack,
                    room = current.publisher.room,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f),
                )
                EncryptionPanel(
                    fingerprint = current.cleared.fingerprint,
                    e2eeState = current.publisher.e2ee,
                    connected = current.publisher.connected,
                    failure = current.publisher.failure,
                    audioState = current.publisher.audio,
                )
                // In a call, Hang up leaves the screen, and stop then runs through the
                // DisposableEffect above. Live video calls stop directly and stays on this screen.
                PrimaryAction(
                    text = if (viewModel.isCall) "Hang up" else "Stop streaming",
                    onClick = { if (viewModel.isCall) onClose() else viewModel.stop() },
                )
            }
            is VideoPublishViewModel.UiState.Refused -> {
                // Retry goes back through start, the same entry point as the Idle button.
                RefusalPanel(current, onRetry = { viewModel.start() })
            }
        }

        // Back sits outside the when, so it shows in every state and always just calls onClose.
        SecondaryAction(text = "Back", onClick = onClose)
    }
}

/**
 * The live camera image. Renders only once the room exists and the local
 * track is available; until then a placeholder is shown.
 */
@Composable
private fun CameraPreview(
    track: VideoTrack?,
    room: Room?,
    modifier: Modifier = Modifier,
) {
    // A missing room is reported first. For example, room null and track null shows "Joining the
    // video room…", while a room with no track yet shows "Binding the preview…".
    if (track == null || room == null) {
        Box(
            modifier = modifier.background(MaterialTheme.mcColors.surfaceSunken),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (room == null) "Joining the video room…" else "Binding the preview…",
                color = MaterialTheme.mcColors.textMuted,
            )
        }
        return
    }
    TrackRenderer(track = track, room = room, modifier = modifier)
}

/**
 * The remote participant's camera, or a placeholder until the room and the
 * remote track exist.
 */
@Composable
private fun RemoteView(
    remoteTrack: VideoTrack?,
    room: Room?,
    peerName: String?,
    modifier: Modifier = Modifier,
) {
    // The same precedence applies here. With a room but no remote track, a null peerName falls
    // back to "the other party".
    if (remoteTrack == null || room == null) {
        Box(
            modifier = modifier.background(MaterialTheme.mcColors.surfaceSunken),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (room == null) {
                    "Joining the call…"
                } else {
                    "Waiting for ${peerName ?: "the other party"}'s camera…"
                },
                color = MaterialTheme.mcColors.textMuted,
            )
        }
        return
    }
    TrackRenderer(track = remoteTrack, room = room, modifier = modifier)
}

/**
 * Binds [track] to a renderer view, unbinds it on ON_PAUSE and on release,
 * and binds it to a fresh renderer after each resume.
 */
@Composable
private fun TrackRenderer(
    track: VideoTrack,
    room: Room,
    modifier: Modifier,
) {
    // The resume generation joins the key so every real ON_RESUME builds a
    // fresh renderer.
    val resume = rememberResumeGeneration()
    val lifecycleOwner = LocalLifecycleOwner.current
    // When track or resume changes, everything in this block is discarded. The old view's
    // onRelease detaches and releases it, then the factory builds, initialises and attaches a new
    // view. For example, pause detaches, and the next resume moves the generation from 0 to 1,
    // which yields a new renderer.
    key(track, resume) {
        // Holds the view the factory created so the pause observer can reach it. Because it is
        // inside key, each generation starts from null.
        var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
        // On pause the view is only detached from the track, not released. It stays on screen
        // until the resume generation changes the key.
        DisposableEffect(lifecycleOwner, track) {
            val lifecycle = lifecycleOwner.lifecycle
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> renderer?.let { track.removeRenderer(it) }
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        AndroidView(
            factory = { viewContext ->
                TextureViewRenderer(viewContext).also { view ->
                    room.initVideoRenderer(view)
                    // The view is initialised through the room before the track is attached to it.
                    track.addRenderer(view)
                    // Recorded so a later ON_PAUSE can detach this exact view.
                    renderer = view
                }
            },
            modifier = modifier,
            onRelease = { view ->
                track.removeRenderer(view)
                view.release()
                if (renderer === view) renderer = null
            },
        )
    }
}

/**
 * Counts ON_RESUME events, skipping the one replayed when the observer is
 * added to an already resumed lifecycle.
 */
@Composable
private fun rememberResumeGeneration(): Int {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The counter starts at 0 and only ever grows. Callers use it purely as a key, so its size has
    // no meaning.
    var generation by remember { mutableStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already RESUMED replays events up to
        // ON_RESUME, and this flag swallows that replay. Composed while resumed: the replay sets
        // the flag false and the generation stays 0. Composed while only STARTED: the first real
        // resume makes it 1.
        var firstResume = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (firstResume) firstResume = false else generation++
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return generation
}

/**
 * Microphone state, the video key fingerprint and the frame encryption state.
 */
@Composable
private fun EncryptionPanel(
    fingerprint: String,
    e2eeState: E2EEState?,
    connected: Boolean,
    failure: String?,
    audioState: VideoAudioState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Say why the microphone is or isn't open.
        val (audioLabel, audioColor) = when (audioState) {
            // As an expression over the enum, this when must cover every VideoAudioState, so a new
            // value will not compile until it has a label here. Only LIVE is shown in the danger
            // colour.
            VideoAudioState.LIVE ->
                "MIC LIVE — the dispatcher can hear this scene" to
                    MaterialTheme.mcColors.danger // warning colour: this is deliberate
            VideoAudioState.MUTED_FOR_PTT ->
                "microphone muted — you are on the group floor" to
                    MaterialTheme.mcColors.textMuted
            VideoAudioState.NOT_GRANTED ->
                "no microphone in this session (camera only)" to
                    MaterialTheme.mcColors.textMuted
            VideoAudioState.NO_PERMISSION ->
                "microphone permission not granted — camera only" to
                    MaterialTheme.mcColors.textMuted
        }
        Text(audioLabel, color = audioColor)
        // The fingerprint comes from the Streaming state's cleared result. The agreement wording
        // is fixed text and is not computed here.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("key", color = MaterialTheme.mcColors.textMuted)
            Text(fingerprint, color = MaterialTheme.mcColors.text)
            Text(
                "this device and the server agree",
                color = MaterialTheme.mcColors.textMuted,
            )
        }
        // Order matters because connected is tested first. For example, connected false with OK
        // still reads "joining the room…". When connected, null means waiting, and any other
        // non-OK value is printed by name.
        val frameState = when {
            !connected -> "joining the room…"
            e2eeState == E2EEState.OK -> "frames encrypted (AES-GCM, per-sender key)"
            e2eeState == null -> "connected; waiting for the first encrypted frame"
            else -> "encryption state: $e2eeState"
        }
        // The colour ignores connected. So disconnected with a non-OK, non-null state shows
        // "joining the room…" in the danger colour.
        val stateColor = if (e2eeState != E2EEState.OK && e2eeState != null) {
            MaterialTheme.mcColors.danger
        } else {
            MaterialTheme.mcColors.textMuted
        }
        Text(frameState, color = stateColor)
        // A failure message, when present, is added beneath the frame state.
        if (failure != null) {
            Text(failure, color = MaterialTheme.mcColors.danger)
        }
    }
}

/**
 * Shows the refusal message and its code, and always offers a retry. The key comparison and the
 * rejoin advice appear only when both fingerprints are present. If either is null, both lines are
 * omitted.
 */
@Composable
private fun RefusalPanel(
    refused: VideoPublishViewModel.UiState.Refused,
    onRetry: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Not streaming", color = MaterialTheme.mcColors.danger)
        Text(refused.message, color = MaterialTheme.mcColors.text)
        Text(refused.code, color = MaterialTheme.mcColors.textMuted)
        if (refused.myFingerprint != null && refused.serverFingerprint != null) {
            Text(
                "this device ${refused.myFingerprint} · server ${refused.serverFingerprint}",
                color = MaterialTheme.mcColors.text,
            )
            Text(
                "Rejoin the group so this device collects the current key, then try again.",
                color = MaterialTheme.mcColors.textMuted,
            )
        }
        SecondaryAction(text = "Try again", onClick = onRetry)
    }
}

/**
 * Returns true only when checkSelfPermission reports PERMISSION_GRANTED for the CAMERA permission.
 */
private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/** Shown while this device's identity is being read. */
@Composable
fun VideoIdentityPending() {
    // Uses the same full-screen background as VideoPublishScreen, with the text centred.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "Reading this device's identity…",
            color = MaterialTheme.mcColors.textMuted,
        )
    }
}
