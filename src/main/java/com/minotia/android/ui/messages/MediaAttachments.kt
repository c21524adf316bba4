/*
 * Renders audio and video message attachments: audio plays inline through a MediaPlayer prepared
 * on first tap, and video shows a poster tile that opens a full-screen dialog backed by a
 * VideoView. Both kinds get a local copy through AttachmentMediaFiles.localFile, touch it, then
 * hand it to a player; any failure becomes a PlaybackFailure shown under the bubble. Each player
 * pairs its state with a stopToken lambda that is passed to NowPlaying.claim before starting and
 * to NowPlaying.release on pause, completion, error or disposal. Both players share
 * PlaybackControls, whose time label and slider follow a position polled every 250 ms while
 * playing.
 */
package com.minotia.android.ui.messages

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.minotia.android.R
import com.minotia.android.data.media.AttachmentMediaFiles
import com.minotia.android.data.media.NowPlaying
import com.minotia.android.data.media.formatPlaybackTime
import com.minotia.android.data.media.progressFraction
import com.minotia.android.data.media.seekTargetMillis
import com.minotia.android.data.messages.megabytesText
import com.minotia.android.data.model.Attachment
import com.minotia.android.data.repository.MessagesRepository
import com.minotia.android.text.resolve
import com.minotia.android.text.uiText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Width-to-height ratio of the video tile, so a 320 dp wide tile asks for 180 dp of height.
 */
private const val VIDEO_TILE_ASPECT = 16f / 9f
/**
 * Upper height bound given to heightIn on the video tile, after the aspect ratio is applied.
 */
private val VIDEO_TILE_MAX_HEIGHT = 200.dp

// ---------------------------------------------------------------------------
// Audio: play/pause + seek bar. Coordinates with NowPlaying so at most one
// clip of any kind plays.
// ---------------------------------------------------------------------------

@Composable
fun AudioAttachmentBubble(
    attachment: Attachment,
    messagesRepository: MessagesRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All bubble state is keyed on attachment.id, so a composable reused for another attachment
    // starts with no player and no failure.
    val playerState = remember(attachment.id) { mutableStateOf<MediaPlayer?>(null) }
    val playingState = remember(attachment.id) { mutableStateOf(false) }
    val positionState = remember(attachment.id) { mutableStateOf(0L) }
    // Minus one means the duration is unknown; PlaybackControls then shows a placeholder and
    // disables the slider, since it needs a duration above zero.
    val durationState = remember(attachment.id) { mutableStateOf(-1L) }
    val preparingState = remember(attachment.id) { mutableStateOf(false) }
    val failureState = remember(attachment.id) { mutableStateOf<PlaybackFailure?>(null) }
    // Holds the preparation coroutine so that disposal can cancel it.
    val prepareJobState = remember(attachment.id) { mutableStateOf<Job?>(null) }
    // Remembered so the same lambda instance goes to every claim and release call in this bubble.
    // It only pauses and clears the flag, keeping the player so a later tap can resume it.
    val stopToken: () -> Unit = remember(attachment.id) {
        {
            val p = playerState.value
            runCatching { p?.pause() }
            playingState.value = false
        }
    }

    DisposableEffect(attachment.id) {
        onDispose {
            // Cancelling first makes the preparation coroutine see !isActive after its
            // NonCancellable block, so it releases the player it built instead of installing it.
            prepareJobState.value?.cancel()
            playerState.value?.let { existing ->
                runCatching { existing.stop() }
                runCatching { existing.release() }
            }
            playerState.value = null
            // Drops this bubble's claim so no stopToken is left that points at a released player.
            NowPlaying.release(stopToken)
        }
    }

    // Poll the player position only while it is actually playing.
    LaunchedEffect(playingState.value, playerState.value) {
        // The effect restarts whenever the playing flag flips or a new player is installed, and
        // each loop pass rereads the flag, so polling stops within one 250 ms tick of a pause.
        val p = playerState.value ?: return@LaunchedEffect
        while (playingState.value) {
            // Reading the position can throw if the player is in a bad state, and the bar then
            // falls back to zero.
            positionState.value = runCatching { p.currentPosition.toLong() }.getOrDefault(0L)
            delay(250L)
        }
    }

    Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp)) {
        PlaybackControls(
            playing = playingState.value,
            busy = preparingState.value,
            positionMillis = positionState.value,
            durationMillis = durationState.value,
            onPlayPause = {
                val existing = playerState.value
                if (existing != null) {
                    // A tap while playing pauses without releasing, so the prepared player and its
                    // position survive for the next tap.
                    if (playingState.value) {
                        runCatching { existing.pause() }
                        playingState.value = false
                        NowPlaying.release(stopToken)
                    } else {
                        // Single-active-media invariant: claim before starting.
                        NowPlaying.claim(stopToken)
                        // The claim is taken before start is tried, so a failed start has to give
                        // it back below.
                        if (runCatching { existing.start() }.isSuccess) {
                            failureState.value = null
                            playingState.value = true
                        } else {
                            // A player that cannot start is dropped, so the next tap prepares a
                            // new one.
                            NowPlaying.release(stopToken)
                            failureState.value = PlaybackFailure(
                                message = uiText(R.string.messages_attachment_playback_failed),
                                detail = null,
                            )
                            // The state is cleared before release so that no other path reaches
                            // the released player.
                            playerState.value = null
                            runCatching { existing.release() }
                        }
                    }
                } else {
                    // No player yet: busy mode disables the button and swaps the slider for a
                    // progress bar until preparation finishes or fails.
                    preparingState.value = true
                    failureState.value = null
                    prepareJobState.value = scope.launch {
                        // The result is either Failed or Ready; the else branch casts to Ready on
                        // that basis.
                        val outcome = AttachmentMediaFiles.localFile(context, messagesRepository, attachment)
                        if (outcome is AttachmentMediaFiles.Outcome.Failed) {
                            failureState.value = PlaybackFailure(outcome.message, outcome.detail)
                            preparingState.value = false
                        } else {
                            val file = (outcome as AttachmentMediaFiles.Outcome.Ready).file
                            AttachmentMediaFiles.touch(file)
                            // Prepare runs to the end even if the bubble goes away meanwhile, so
                            // the player is never lost and can be released below.
                            val created = withContext(NonCancellable) {
                                preparePlayer(file) {
                                    failureState.value = it
                                }
                            }
                            // Disposal cancels this job while prepare is running; the player built
                            // meanwhile is released here and no state is touched.
                            if (!isActive) {
                                runCatching { created?.release() }
                                return@launch
                            }
                            // Cleared whether or not a player came back; on null, preparePlayer
                            // has already posted the failure through its callback.
                            preparingState.value = false
                            if (created != null) {
                                // On completion the bar jumps to the end; coerceAtLeast turns an
                                // unknown duration of minus one into zero.
                                created.setOnCompletionListener {
                                    playingState.value = false
                                    positionState.value = durationState.value.coerceAtLeast(0L)
                                    NowPlaying.release(stopToken)
                                }
                                // Returning true marks the error as handled, so MediaPlayer does
                                // not go on to call the completion listener.
                                created.setOnErrorListener { _, what, extra ->
                                    playingState.value = false
                                    failureState.value = PlaybackFailure(
                                        message = uiText(R.string.messages_attachment_playback_failed),
                                        detail = "MediaPlayer error $what/$extra",
                                    )
                                    // An errored player cannot be started again; it is dropped so
                                    // the next tap prepares a new one.
                                    NowPlaying.release(stopToken)
                                    // The identity check keeps a newer player in state if this old
                                    // one reports an error late.
                                    if (playerState.value === created) playerState.value = null
                                    runCatching { created.release() }
                                    true
                                }
                                // Installed before start so that the polling effect and the
                                // controls see it; duration is read only now, after a successful
                                // prepare.
                                playerState.value = created
                                durationState.value = runCatching {
                                    created.duration.toLong()
                                }.getOrDefault(-1L)
                                NowPlaying.claim(stopToken)
                                runCatching { created.start() }
                                playingState.value = true
                            }
                        }
                    }
                }
            },
            onSeek = { fraction ->
                val target = seekTargetMillis(fraction, durationState.value)
                positionState.value = target
                runCatching { playerState.value?.seekTo(target.toInt()) }
            },
        )
        // The failure stays visible until the next play tap clears it.
        failureState.value?.let { PlaybackFailureText(it) }
    }
}

// ---------------------------------------------------------------------------
// Video: poster tile (a real frame) -> tap opens the native player full-screen.
// ---------------------------------------------------------------------------

@Composable
fun VideoAttachmentBubble(
    attachment: Attachment,
    messagesRepository: MessagesRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a cached or newly downloaded file yields a poster, so the tile can be blank
    // at first.
    val posterState = remember(attachment.id) { mutableStateOf<AttachmentMediaFiles.VideoPoster?>(null) }
    val downloadingState = remember(attachment.id) { mutableStateOf(false) }
    // Non-null means the full-screen player is open for this file.
    val openFileState = remember(attachment.id) { mutableStateOf<File?>(null) }
    val failureState = remember(attachment.id) { mutableStateOf<PlaybackFailure?>(null) }

    // Show a real poster frame for clips that are already cached.
    LaunchedEffect(attachment.id) {
        // Only files already cached get a poster here; nothing is downloaded just to draw the
        // tile.
        val cached = AttachmentMediaFiles.cachedFile(context, attachment)
        if (cached != null) posterState.value = AttachmentMediaFiles.poster(cached)
    }

    // The dialog stays up while the file is set; dismissing clears it, and dialog failures land in
    // this bubble's failure state.
    openFileState.value?.let { file ->
        FullScreenVideoPlayer(
            file = file,
            title = attachment.filename,
            onFailure = { failureState.value = it },
            onDismiss = { openFileState.value = null },
        )
    }

    Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(VIDEO_TILE_ASPECT)
                .heightIn(max = VIDEO_TILE_MAX_HEIGHT)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .defaultMinSize(minHeight = 56.dp)
                .clickable(enabled = !downloadingState.value) {
                    // Rechecks the flag in case a second tap is handled before recomposition has
                    // disabled the click.
                    if (downloadingState.value) return@clickable
                    failureState.value = null
                    // A cached file opens at once, with no download and no change to the poster.
                    val cached = AttachmentMediaFiles.cachedFile(context, attachment)
                    if (cached != null) {
                        openFileState.value = cached
                    } else {
                        // The flag disables the tile and shows the spinner and size text until the
                        // download ends either way.
                        downloadingState.value = true
                        scope.launch {
                            val outcome = AttachmentMediaFiles.localFile(
                                context, messagesRepository, attachment,
                            )
                            if (outcome is AttachmentMediaFiles.Outcome.Failed) {
                                failureState.value = PlaybackFailure(outcome.message, outcome.detail)
                                downloadingState.value = false
                            } else {
                                val file = (outcome as AttachmentMediaFiles.Outcome.Ready).file
                                AttachmentMediaFiles.touch(file)
                                // Built from the new file so the tile shows a real frame once the
                                // dialog closes.
                                posterState.value = AttachmentMediaFiles.poster(file)
                                openFileState.value = file
                                downloadingState.value = false
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Without a frame only the surfaceVariant background sits behind the label.
            val frame = posterState.value?.frame
            if (frame != null) {
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = attachment.filename,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (downloadingState.value) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
            } else {
                Surface(color = MaterialTheme.colorScheme.surface) {
                    Text(stringResource(R.string.messages_attachment_play_video), modifier = Modifier.padding(8.dp))
                }
            }
        }
        // While downloading the line shows the attachment size; otherwise it shows the poster
        // duration, or minus one when no poster exists.
        val durationText = if (downloadingState.value) {
            stringResource(
                R.string.messages_attachment_downloading,
                megabytesText(attachment.sizeBytes),
            )
        } else {
            stringResource(
                R.string.messages_attachment_video_hint,
                formatPlaybackTime(posterState.value?.durationMillis ?: -1L),
            )
        }
        Text(text = durationText, style = MaterialTheme.typography.labelSmall)
        failureState.value?.let { PlaybackFailureText(it) }
    }
}

/**
 * Full-screen dialog around a VideoView, with its own playing, position and duration state keyed
 * on the file path and its own stopToken for NowPlaying.
 */
@Composable
private fun FullScreenVideoPlayer(
    file: File,
    title: String,
    onFailure: (PlaybackFailure) -> Unit,
    onDismiss: () -> Unit,
) {
    val videoViewState = remember(file.path) { mutableStateOf<VideoView?>(null) }
    val playingState = remember(file.path) { mutableStateOf(false) }
    val positionState = remember(file.path) { mutableStateOf(0L) }
    val durationState = remember(file.path) { mutableStateOf(-1L) }
    // Same role as the audio stopToken: one remembered instance that pauses the view and clears
    // the flag.
    val stopToken: () -> Unit = remember(file.path) {
        {
            val v = videoViewState.value
            runCatching { v?.pause() }
            playingState.value = false
        }
    }

    // Closing the dialog stops playback and gives up the claim, whatever state the view is in.
    DisposableEffect(file.path) {
        onDispose {
            videoViewState.value?.let { existing -> runCatching { existing.stopPlayback() } }
            videoViewState.value = null
            NowPlaying.release(stopToken)
        }
    }

    // Same 250 ms polling as the audio bubble, restarted when the flag or the view changes.
    LaunchedEffect(playingState.value, videoViewState.value) {
        val v = videoViewState.value ?: return@LaunchedEffect
        while (playingState.value) {
            positionState.value = runCatching { v.currentPosition.toLong() }.getOrDefault(0L)
            delay(250L)
        }
    }

    // Turning off the platform default width lets the black box fill the screen instead of a
    // narrow dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // The factory runs once per view, and the VideoView prepares on its own; playback
            // starts only from the prepared listener.
            AndroidView(
                modifier = Modifier.fillMaxWidth(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(file.path)
                        setOnPreparedListener { mp ->
                            durationState.value = runCatching { mp.duration.toLong() }.getOrDefault(-1L)
                            // The clip starts on its own once prepared, after taking the claim.
                            NowPlaying.claim(stopToken)
                            start()
                            playingState.value = true
                        }
                        setOnCompletionListener {
                            playingState.value = false
                            NowPlaying.release(stopToken)
                        }
                        // The failure goes to the parent bubble and the dialog closes, so disposal
                        // then stops playback and releases the claim; returning true skips the
                        // completion callback.
                        setOnErrorListener { _, what, extra ->
                            playingState.value = false
                            onFailure(
                                PlaybackFailure(
                                    message = uiText(R.string.messages_attachment_playback_failed),
                                    detail = "VideoView error $what/$extra",
                                )
                            )
                            onDismiss()
                            true
                        }
                        // Stored so that disposal, polling and the transport controls can reach
                        // the view.
                        videoViewState.value = this
                    }
                },
            )
            // Clip title + close on top.
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(end = 8.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Close runs the same onDismiss as the back gesture, which clears the parent's
                    // open file.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.defaultMinSize(minHeight = 56.dp),
                    ) { Text(text = androidx.compose.ui.res.stringResource(R.string.messages_attachment_viewer_close)) }
                }
                // Transport.
                PlaybackControls(
                    playing = playingState.value,
                    busy = false,
                    positionMillis = positionState.value,
                    durationMillis = durationState.value,
                    onPlayPause = {
                        val v = videoViewState.value
                        if (v != null) {
                            // The same toggle as the audio bubble, minus the preparation path,
                            // since the view is created by the factory.
                            if (playingState.value) {
                                runCatching { v.pause() }
                                playingState.value = false
                                NowPlaying.release(stopToken)
                            } else {
                                NowPlaying.claim(stopToken)
                                runCatching { v.start() }
                                playingState.value = true
                            }
                        }
                    },
                    onSeek = { fraction ->
                        val target = seekTargetMillis(fraction, durationState.value)
                        positionState.value = target
                        runCatching { videoViewState.value?.seekTo(target.toInt()) }
                    },
                    color = Color.White,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Shared controls.
// ---------------------------------------------------------------------------

@Composable
private fun PlaybackControls(
    playing: Boolean,
    busy: Boolean,
    positionMillis: Long,
    durationMillis: Long,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    color: Color = Color.Unspecified,
) {
    // Busy mode shows the preparing label, disables the button and puts an indeterminate bar in
    // place of the slider.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = onPlayPause,
                modifier = Modifier.defaultMinSize(minHeight = 56.dp),
                enabled = !busy,
            ) {
                Text(
                    text = stringResource(
                        when {
                            // Busy is checked first, so the preparing label wins even if playing
                            // is also set.
                            busy -> R.string.messages_attachment_preparing
                            playing -> R.string.messages_attachment_pause
                            else -> R.string.messages_attachment_play
                        }
                    )
                )
            }
            // Position and duration share one label; any duration of zero or less shows a dash
            // placeholder.
            Text(
                text = "${formatPlaybackTime(positionMillis)} / ${
                    if (durationMillis > 0) formatPlaybackTime(durationMillis) else "–:––"
                }",
                color = color,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // onValueChange fires on every drag step, so each step seeks the player; the slider
            // only accepts input once the duration is above zero.
            Slider(
                value = progressFraction(positionMillis, durationMillis),
                onValueChange = onSeek,
                modifier = Modifier.fillMaxWidth(),
                enabled = durationMillis > 0,
            )
        }
    }
}

/**
 * The message is resolved UI text; the optional detail is raw text such as a player error code
 * pair.
 */
@Composable
private fun PlaybackFailureText(failure: PlaybackFailure) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(
                text = failure.message.resolve(),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall,
            )
            failure.detail?.let { detail ->
                Text(
                    text = detail,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Prepares a MediaPlayer synchronously on the IO dispatcher and returns it ready to start, or null
 * after reporting a failure.
 */
private suspend fun preparePlayer(
    file: File,
    onFailure: (PlaybackFailure) -> Unit,
): MediaPlayer? = withContext(Dispatchers.IO) {
    val player = MediaPlayer()
    try {
        player.setDataSource(file.path)
        // prepare blocks until the file is parsed, which is why this runs on IO.
        player.prepare()
    } catch (e: Exception) {
        // The half-built player is released before reporting, so the caller never receives it, and
        // the failure is always tagged as an unsupported codec with the exception message as
        // detail.
        runCatching { player.release() }
        onFailure(
            PlaybackFailure(
                message = uiText(R.string.messages_attachment_codec_unsupported),
                detail = e.message,
            )
        )
        return@withContext null
    }
    player
}
