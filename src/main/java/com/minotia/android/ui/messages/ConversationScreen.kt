/*
 * Shows one message thread and its composer. The screen collects the view model's UI state, starts
 * and stops polling with the lifecycle, and lists messages in a lazy column whose rows hand each
 * attachment to its own card. Attachment cards keep their own image state per attachment: it is
 * seeded from the thumbnail cache and fetched either automatically or on tap, and a tap opens a
 * full-screen viewer that swaps in the full-size image once it arrives. The composer bar reads
 * pending attachments, errors, notification mode, draft body and upload progress from the same
 * state and sends every action back to the view model. The only state the screen itself owns is
 * whether the picker dialog is open.
 */
package com.minotia.android.ui.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.minotia.android.R
import com.minotia.android.data.media.AttachmentImage
import com.minotia.android.data.media.AttachmentThumbnails
import com.minotia.android.data.media.isAudioAttachment
import com.minotia.android.data.media.isImageAttachment
import com.minotia.android.data.media.isVideoAttachment
import com.minotia.android.data.media.shouldAutoLoadThumbnail
import com.minotia.android.data.messages.NotificationMode
import com.minotia.android.data.messages.megabytesText
import com.minotia.android.data.model.Attachment
import com.minotia.android.data.model.Message
import com.minotia.android.data.model.sentAtMillis
import com.minotia.android.data.repository.MessagesRepository
import com.minotia.android.text.resolve
import com.minotia.android.ui.components.PrimaryAction
import com.minotia.android.ui.components.ScreenLoading
import com.minotia.android.ui.components.SecondaryAction
import com.minotia.android.ui.floorstatus.initialsOf
import com.minotia.android.ui.theme.McColors
import com.minotia.android.ui.theme.mcColors
import com.minotia.android.viewmodel.ConversationViewModel
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Share of the row's remaining width given to a bubble. With 300dp left beside the avatar, a
 * bubble is 276dp wide, which leaves a gap on the opposite edge.
 */
private const val FRACTION_OF_WIDTH = 0.92f

// A fixed 4:3 placeholder keeps the row a stable size until the thumbnail
// decode lands.
private const val PLACEHOLDER_ASPECT = 4f / 3f
/**
 * Upper bound on the height of an inline thumbnail; with ContentScale.Fit a tall bitmap is scaled
 * down to fit within it.
 */
private val THUMBNAIL_MAX_HEIGHT = 220.dp

/**
 * Lays out the thread top to bottom: the title and back action, an optional stale notice, the
 * message list filling the remaining height, and the composer. The repository is passed down only
 * to the attachment cards for image loading; all other data comes from and goes to the view model.
 */
@Composable
fun ConversationScreen(
    title: String,
    viewModel: ConversationViewModel,
    messagesRepository: MessagesRepository,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Hoisted here so the scroll effect below drives the same list that the LazyColumn shows.
    val listState = rememberLazyListState()
    // rememberSaveable keeps the picker open across configuration changes such as rotation, where
    // plain remember would reset it to closed.
    var attachmentPickerOpen by rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Polling follows the visible lifecycle: on while the screen is started,
    // off when it stops or leaves the composition.
    DisposableEffect(lifecycleOwner, viewModel) {
        // Only ON_START and ON_STOP are acted on, so a screen that is paused but still visible
        // keeps polling.
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.startPolling()
                Lifecycle.Event.ON_STOP -> viewModel.stopPolling()
                else -> Unit
            }
        }
        // A lifecycle that is already started replays ON_START to a newly added observer, so
        // polling begins at once when the screen is composed after start.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving the composition does not emit ON_STOP, so polling is also stopped here;
            // without this, navigating away while started would leave it running. A change of view
            // model disposes the old effect, which stops the old model's polling.
            viewModel.stopPolling()
        }
    }

    // Scroll the newest message into view whenever the thread grows.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        // Keyed on the last message's id rather than the count, so a poll that returns the same
        // thread does not scroll again, while a new last message does. With 12 messages it scrolls
        // to index 11. The emptiness check avoids index -1 when the key is null.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.size - 1)
    }

    // The attachment picker, opened from the attachment row.
    if (attachmentPickerOpen) {
        // A pick both hands the file to the view model and closes the dialog; a dismiss only
        // closes it.
        AttachmentPickerDialog(
            onDismiss = { attachmentPickerOpen = false },
            onPicked = { file, cached ->
                viewModel.addAttachment(file, cached)
                attachmentPickerOpen = false
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.mcColors.background)
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            SecondaryAction(stringResource(R.string.messages_back), onBack)
            Text(title, color = MaterialTheme.mcColors.text, style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()

        // Shown above the list while the state is flagged stale, without hiding the messages
        // already loaded.
        if (state.stale) {
            Text(
                text = stringResource(R.string.messages_thread_stale),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // weight(1f) gives the list all the height left after the header and composer, so the
        // composer stays at the bottom however long the thread is.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The spinner replaces the list only while loading with no messages. Once messages
                // exist, later loads leave the list on screen, and an empty thread that is not
                // loading falls through to the empty text.
                state.loading && state.messages.isEmpty() -> ScreenLoading()
                state.messages.isEmpty() ->
                    Text(
                        stringResource(R.string.messages_thread_empty),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying items by message id keeps each row's remembered state, such as a
                        // fetched thumbnail, attached to its message when a poll inserts or
                        // reorders messages.
                        items(state.messages, key = { it.id }) { message ->
                            MessageRow(
                                message = message,
                                own =
                                    MessageOwnership.isOwn(
                                        message = message,
                                        currentUserId = state.myUserId,
                                    ),
                                messagesRepository = messagesRepository,
                            )
                        }
                    }
            }
        }

        HorizontalDivider()
        // Opening the picker is the only screen-owned state the composer changes; everything else
        // it does goes through the view model.
        ComposerBar(
            state = state,
            viewModel = viewModel,
            onOpenPicker = { attachmentPickerOpen = true },
        )
    }
}

/**
 * Lays out one message. Own messages align to the end on the accent colour; others align to the
 * start, with an initials avatar and the sender id above the body. A blank body is skipped, so a
 * message with only attachments shows just its cards and the timestamp.
 */
@Composable
private fun MessageRow(
    message: Message, own: Boolean, messagesRepository: MessagesRepository
) {
    val colors = MaterialTheme.mcColors

    // Tighter top corner on the sender's side.
    val shape =
        if (own) RoundedCornerShape(12.dp, 4.dp, 12.dp, 12.dp) else RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only counterpart messages get the avatar and its 8dp gap, which also reduces the width
        // that the bubble's fraction is taken from.
        if (!own) {
            // Counterpart avatar: initials on an accent disc.
            Box(
                modifier =
                    Modifier
                        .size(32.dp)
                        .background(colors.accent, RoundedCornerShape(999.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initialsOf(message.senderId),
                    color = colors.onAccent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        // The bubble's width is a fixed fraction of the remaining row width, not the width of its
        // content, so short and long messages have equal width.
        Surface(
            shape = shape,
            color = if (own) colors.accent else colors.surface,
            modifier = Modifier.fillMaxWidth(FRACTION_OF_WIDTH),
        ) {
            Column(Modifier.padding(12.dp)) {
                if (!own) {
                    Text(
                        message.senderId,
                        color = colors.textMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (message.body.isNotBlank()) {
                    Text(
                        message.body,
                        color = if (own) colors.onAccent else colors.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Each attachment gets its own card below the body, in list order, and each card
                // keeps its own load state.
                message.attachments.forEach { attachment ->
                    AttachmentCard(
                        attachment = attachment,
                        repository = messagesRepository,
                    )
                }
                // Formatted with the default locale's short date and time each time the row
                // composes; Date reads sentAtMillis as epoch milliseconds.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(message.sentAtMillis)),
                    color = if (own) colors.onAccent else colors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * One attachment inside a message bubble.
 *
 * Images get an inline thumbnail with a tap to view full size; a failed load
 * shows the broken-attachment marker with a retry. Audio and video
 * attachments render as playback bubbles.
 */
@Composable
private fun AttachmentCard(attachment: Attachment, repository: MessagesRepository) {
    val context = LocalContext.current
    // This scope is tied to the card's place in the composition, so a fetch still running is
    // cancelled when the card leaves the composition.
    val scope = rememberCoroutineScope()

    // Seed from the in-memory cache so already-seen images paint without a
    // refetch.
    var image by remember(attachment.id) {
        mutableStateOf<AttachmentImage?>(
            AttachmentThumbnails.cached(attachment)?.let { AttachmentImage.Loaded(it) }
        )
    }
    // All three states are keyed on the attachment id, so a card slot reused for a different
    // attachment starts over instead of showing the previous attachment's image, spinner or
    // viewer.
    var loading by remember(attachment.id) { mutableStateOf(false) }
    var fullSizeOpen by remember(attachment.id) { mutableStateOf(false) }

    // Runs at most one fetch at a time: a call made while loading returns at once. It clears any
    // earlier result so the card holds no outdated failure while the new fetch runs, and it is
    // shared by the automatic load, the load button and the retry.
    fun fetchThumbnail() {
        if (loading) return
        loading = true
        image = null
        scope.launch {
            // The returned Loaded or Failed value becomes the card's state, and clearing the flag
            // moves the when below from the placeholder to that result.
            image = AttachmentThumbnails.thumbnail(context, repository, attachment)
            loading = false
        }
    }

    // Small images fetch their thumbnail automatically; larger ones wait for
    // an explicit tap.
    val autoLoad = shouldAutoLoadThumbnail(attachment.kind, attachment.sizeBytes)
    // Runs once per attachment id. The checks skip the fetch when the cache already supplied an
    // image or a fetch is in flight. When auto-load is off, image stays null and the card falls
    // through to the load button.
    LaunchedEffect(attachment.id) {
        if (autoLoad && image == null && !loading) fetchThumbnail()
    }

    // At most one of these is non-null, since image holds a single value or null.
    val loaded = image as? AttachmentImage.Loaded
    val failed = image as? AttachmentImage.Failed

    // The viewer needs a loaded thumbnail to show first, so it can open only after a load
    // succeeds, and it disappears if loaded becomes null.
    if (fullSizeOpen && loaded != null) {
        FullSizeViewer(
            attachment = attachment,
            repository = repository,
            thumbnail = loaded,
            onDismiss = { fullSizeOpen = false },
        )
    }

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Text(attachment.filename, style = MaterialTheme.typography.bodySmall)
        // The summary line of content type and size in megabytes shows in every load state.
        Text(
            stringResource(
                R.string.messages_attachment_summary,
                attachment.contentType,
                megabytesText(attachment.sizeBytes),
            ),
            style = MaterialTheme.typography.labelSmall,
        )

        // Branch order decides what shows: a loaded thumbnail, then a fetch in flight, then a
        // failure, then the load button for images. Audio and video bubbles appear only when none
        // of the thumbnail states apply, and an attachment matching no branch shows only its name
        // and summary.
        when {
            loaded != null -> {
                // Fit scales the bitmap to the width while keeping its proportions, within the
                // maximum thumbnail height; a tap opens the full-size viewer.
                Image(
                    bitmap = loaded.bitmap.asImageBitmap(),
                    contentDescription = attachment.filename,
                    contentScale = ContentScale.Fit,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = THUMBNAIL_MAX_HEIGHT)
                            .padding(top = 4.dp)
                            .clickable { fullSizeOpen = true },
                )
                Text(
                    stringResource(R.string.messages_attachment_open_full),
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // A thumbnail in flight: a fixed-size placeholder.
            loading ->
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(PLACEHOLDER_ASPECT)
                            .heightIn(max = THUMBNAIL_MAX_HEIGHT)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // In a 240dp-wide column the 4:3 ratio gives a 180dp-tall placeholder, the
                    // same size whatever the image turns out to be.
                    CircularProgressIndicator(Modifier.height(24.dp).width(24.dp))
                }

            // A failed fetch shows the error box, and its retry goes through the same guarded
            // fetch as the first attempt.
            failed != null ->
                AttachmentFailedBox(failed) { fetchThumbnail() }

            // Above the auto-load threshold: the user fetches the thumbnail
            // explicitly.
            isImageAttachment(attachment.kind) ->
                TextButton(onClick = { fetchThumbnail() }) {
                    Text(
                        stringResource(
                            R.string.messages_attachment_load_large,
                            megabytesText(attachment.sizeBytes),
                        )
                    )
                }

            // Audio and video attachments get playback bubbles.
            isAudioAttachment(attachment.kind) ->
                AudioAttachmentBubble(attachment, repository)
            isVideoAttachment(attachment.kind) ->
                VideoAttachmentBubble(attachment, repository)
        }
    }
}

/**
 * Error box for a failed thumbnail. It shows the marker, the resolved failure message and the
 * detail when one is present, all in the error container colours, then a retry button that calls
 * back into the card's fetch; a null detail adds no line.
 */
@Composable
private fun AttachmentFailedBox(failed: AttachmentImage.Failed, onRetry: () -> Unit) {
    val errors = MaterialTheme.colorScheme
    Surface(
        color = errors.errorContainer,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
    ) {
        Column(Modifier.padding(8.dp)) {
            // The broken-attachment marker, then the reason and optional detail.
            Text(
                stringResource(R.string.messages_attachment_broken_marker),
                color = errors.onErrorContainer,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                failed.message.resolve(),
                color = errors.onErrorContainer,
                style = MaterialTheme.typography.labelSmall,
            )
            failed.detail?.let {
                Text(
                    it,
                    color = errors.onErrorContainer,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            TextButton(onClick = onRetry) { Text(stringResource(R.string.messages_attachment_retry)) }
        }
    }
}

/**
 * The full-size image view behind the thumbnail: the thumbnail shows at once
 * and the full-size image replaces it once loaded.
 */
@Composable
private fun FullSizeViewer(
    attachment: Attachment,
    repository: MessagesRepository,
    thumbnail: AttachmentImage.Loaded,
    onDismiss: () -> Unit,
) {
    // Null means the full-size load has not finished. The viewer leaves the composition whenever
    // it closes, so each opening starts from null and loads again.
    var full by remember(attachment.id) { mutableStateOf<AttachmentImage?>(null) }

    LaunchedEffect(attachment.id) {
        // The result replaces null once, whether Loaded or Failed. The viewer has no retry, so a
        // failure stays until the dialog is closed and reopened.
        full = AttachmentThumbnails.fullSize(repository, attachment)
    }

    // usePlatformDefaultWidth = false lets the black backdrop fill the whole screen instead of the
    // platform dialog width; a back press goes to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail is shown at once and the full-size bitmap replaces
            // it when the load completes.
            val shown = (full as? AttachmentImage.Loaded)?.bitmap ?: thumbnail.bitmap
            // While the full-size image is still null or has Failed, the thumbnail stays on
            // screen, so the user still sees the picture while the status shows.
            Image(
                bitmap = shown.asImageBitmap(),
                contentDescription = attachment.filename,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
            )
            // Drawn over the image. SpaceBetween keeps the close button at the top and the status
            // line at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.messages_attachment_viewer_close), color = Color.White)
                    }
                }
                when (val result = full) {
                    // Status line: a spinner while the result is null, the resolved error on
                    // failure, and nothing visible once loaded.
                    null -> CircularProgressIndicator(Modifier.height(24.dp).width(24.dp))
                    is AttachmentImage.Failed ->
                        Text(
                            result.message.resolve(),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    is AttachmentImage.Loaded -> Spacer(Modifier.height(0.dp))
                }
            }
        }
    }
}

/**
 * Composer below the thread. It only reads the UI state and passes each remove, mode change, body
 * edit and send to the view model; opening the picker is the exception, and the screen owns that
 * state.
 */
@Composable
private fun ComposerBar(
    state: ConversationViewModel.UiState,
    viewModel: ConversationViewModel,
    onOpenPicker: () -> Unit,
) {
    val colors = MaterialTheme.mcColors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
    ) {
        // Pending attachments, each with its size and a remove action.
        state.attachments.forEachIndexed { index, pending ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Each row starts with the file's position out of 5, then its name and size; the
                // second pending file's row uses 2 and 5. Remove passes this same index back, so
                // the rows must follow the order of state.attachments.
                val summary =
                    stringResource(R.string.messages_attachment_pending_of, index + 1, 5) +
                            " " +
                            stringResource(
                                R.string.messages_attachment_pending,
                                pending.file.name,
                                megabytesText(pending.file.sizeBytes),
                            )
                Text(
                    summary,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { viewModel.removeAttachment(index) }) {
                    Text(stringResource(R.string.messages_attachment_remove))
                }
            }
        }

        // Draft rejection, send error and its detail.
        state.rejection?.let { rejection ->
            Text(
                rejection.message.resolve(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Rejection, error and detail are separate nullable fields, so any combination of them can
        // show at once, in this order.
        state.error?.let { message ->
            Text(message.resolve(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        state.errorDetail?.let { detail ->
            Text(detail, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }

        // Attaching is enabled while fewer than 5 files are pending and nothing is sending. With 4
        // pending the buttons work; adding a fifth disables them until one is removed.
        AttachmentRow(
            enabled = state.attachments.size < 5 && !state.sending,
            onOpenPicker = onOpenPicker,
        )

        // Notification mode as filter chips.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per enum entry, with the chip matching the state shown as selected. The
            // when below is an expression, so a new NotificationMode entry will not compile until
            // it gets a string here.
            NotificationMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.notificationMode == mode,
                    onClick = { viewModel.onNotificationModeChanged(mode) },
                    label = {
                        Text(
                            stringResource(
                                when (mode) {
                                    NotificationMode.SINGLE -> R.string.messages_notify_single
                                    NotificationMode.REPEATED -> R.string.messages_notify_repeated
                                    NotificationMode.NONE -> R.string.messages_notify_none
                                }
                            )
                        )
                    },
                )
            }
        }

        // The field shows state.body and passes every edit to the view model, so the draft lives
        // in the view model's state and not in this composable.
        OutlinedTextField(
            value = state.body,
            onValueChange = viewModel::onBodyChanged,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            placeholder = { Text(stringResource(R.string.messages_body_hint)) },
            shape = RoundedCornerShape(12.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.text,
                    unfocusedTextColor = colors.text,
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    cursorColor = colors.accent,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.border,
                ),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Progress shows only while sending with a positive total, so a send without uploads
            // never shows a count of zero of zero.
            if (state.sending && state.uploadTotal > 0) {
                Text(
                    stringResource(R.string.messages_uploading, state.uploaded, state.uploadTotal),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Enabled when the text is not blank or at least one attachment is pending, so a
            // message with only attachments can be sent; busy marks a send in flight.
            PrimaryAction(
                text = stringResource(R.string.messages_send),
                onClick = viewModel::send,
                modifier = Modifier.weight(1f),
                enabled = state.body.isNotBlank() || state.attachments.isNotEmpty(),
                busy = state.sending,
            )
        }
    }
}

/**
 * The attachment row: photo, video and voice-note buttons, each opening the
 * attachment picker.
 */
@Composable
private fun AttachmentRow(enabled: Boolean, onOpenPicker: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // All three buttons share the enabled flag and the same callback, so they differ only in
        // icon and label.
        AttachmentButton(
            icon = "\uD83D\uDCF7",
            label = stringResource(R.string.messages_attach_photo),
            enabled = enabled,
            onClick = onOpenPicker,
            modifier = Modifier.weight(1f),
        )
        AttachmentButton(
            icon = "\uD83C\uDFA5",
            label = stringResource(R.string.messages_attach_video),
            enabled = enabled,
            onClick = onOpenPicker,
            modifier = Modifier.weight(1f),
        )
        AttachmentButton(
            icon = "\uD83C\uDFA4",
            label = stringResource(R.string.messages_attach_voice),
            enabled = enabled,
            onClick = onOpenPicker,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A tile button with an icon string above a label, at least 56dp tall. The label is also set as
 * the content description, so accessibility services announce it. When disabled, the tile ignores
 * taps and both texts switch to dimmer colours.
 */
@Composable
private fun AttachmentButton(
    icon: String,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: McColors = MaterialTheme.mcColors
    val touchTarget = 56.dp
    Column(
        modifier =
            modifier
                .heightIn(min = touchTarget)
                .background(colors.surface, RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { contentDescription = label }
                .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            icon,
            color = if (enabled) colors.text else colors.textMuted,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            label,
            color = if (enabled) colors.textMuted else colors.border,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
