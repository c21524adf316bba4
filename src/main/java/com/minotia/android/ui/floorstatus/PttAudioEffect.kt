/*
 * Connects a Compose screen to a push-to-talk audio pipeline when the screen, not a service, runs
 * the session. ScreenOwnedSession keeps the microphone grant as state, builds one pipeline per
 * group, user and repository set, and ties that pipeline's lifetime to composition. Pipeline
 * status and diagnostics flows are pushed to the newest callbacks. Effects apply in composition
 * order, so join runs before the first setMode.
 */
package com.minotia.android.ui.floorstatus

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.minotia.android.R
import com.minotia.android.data.AppGraph
import com.minotia.android.data.PttSessionConfig
import com.minotia.android.data.audio.PttAudioPipeline
import com.minotia.android.data.audio.PttAudioStatus
import com.minotia.android.data.audio.TransmitDiagnostics
import com.minotia.android.data.audio.hasRecordAudioPermission
import com.minotia.android.data.model.GroupAudioMode
import com.minotia.android.data.repository.FloorRepository
import com.minotia.android.data.repository.MediaRepository
import com.minotia.android.text.uiText

/**
 * Entry point for a screen's push-to-talk audio. While the service owns the session
 * ([PttSessionConfig.SERVICE_OWNED]) it starts nothing and reports nothing.
 */
@Composable
fun PttAudioEffect(
    groupId: String,
    userId: String?,
    mode: GroupAudioMode,
    mediaRepository: MediaRepository,
    floorRepository: FloorRepository,
    onStatus: (PttAudioStatus) -> Unit,
    onDiagnostics: (TransmitDiagnostics) -> Unit = {},
) {
    if (!PttSessionConfig.SERVICE_OWNED) {
        ScreenOwnedSession(groupId, userId, mode, mediaRepository, floorRepository, onStatus, onDiagnostics)
    }
}

/**
 * Bridges [PttAudioPipeline] into a Compose screen: requests `RECORD_AUDIO`
 * if it is not yet granted, joins on enter, disposes the pipeline when it
 * leaves composition, and forwards the current [mode] to it.
 */
@Composable
private fun ScreenOwnedSession(
    groupId: String,
    userId: String?,
    mode: GroupAudioMode,
    mediaRepository: MediaRepository,
    floorRepository: FloorRepository,
    onStatus: (PttAudioStatus) -> Unit,
    onDiagnostics: (TransmitDiagnostics) -> Unit = {},
) {
    val context = LocalContext.current
    // Read once on entry; after that only the permission launcher result changes it.
    var granted by remember {
        mutableStateOf(hasRecordAudioPermission(context))
    }
    // Lets the long-running collectors below call the caller's latest lambdas without restarting
    // when new ones are passed.
    val currentOnStatus by rememberUpdatedState(onStatus)
    val currentOnDiagnostics by rememberUpdatedState(onDiagnostics)
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted -> granted = isGranted }

    // Keyed on Unit so the dialog is asked for once per entry; it sits above the user id check so
    // the request happens even before a user id exists.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // No pipeline without a user id.
    if (userId == null) return

    // A change in any key builds a new pipeline, which disposes the old one and restarts the
    // collectors; mode is not a key, so mode changes reuse the pipeline.
    val pipeline = remember(groupId, userId, mediaRepository, floorRepository) {
        PttAudioPipeline(
            context = context,
            groupId = groupId,
            userId = userId,
            mediaRepository = mediaRepository,
            floorRepository = floorRepository,
            kmsRepository = AppGraph.kmsRepository(context),
        )
    }

    LaunchedEffect(pipeline) {
        pipeline.status.collect { currentOnStatus(it) }
    }
    LaunchedEffect(pipeline) {
        pipeline.diagnostics.collect { currentOnDiagnostics(it) }
    }
    DisposableEffect(pipeline) {
        pipeline.join()
        onDispose { pipeline.dispose() }
    }

    // Keyed on granted so a grant arriving later reapplies the mode: Transmitting without grant
    // gives Failed and Idle, and after the grant the effect reruns and sets Transmitting.
    DisposableEffect(pipeline, mode, granted) {
        // Transmitting without the microphone grant reports a failure and
        // falls back to idle.
        val effectiveMode = if (mode == GroupAudioMode.Transmitting && !granted) {
            currentOnStatus(PttAudioStatus.Failed(uiText(R.string.audio_error_no_microphone_permission)))
            GroupAudioMode.Idle
        } else {
            mode
        }
        pipeline.setMode(effectiveMode)
        // Nothing to undo, since each rerun sets the mode again.
        onDispose { }
    }
}
