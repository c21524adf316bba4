package com.minotia.android.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.media.CaptureFiles
import com.minotia.android.data.media.LocalFile
import com.minotia.android.data.media.readAllBytes
import com.minotia.android.data.messages.DraftRejection
import com.minotia.android.data.messages.NotificationMode
import com.minotia.android.data.messages.RecipientType
import com.minotia.android.data.messages.RememberedConversations
import com.minotia.android.data.messages.THREAD_POLL_INTERVAL_MS
import com.minotia.android.data.messages.messageFailureFor
import com.minotia.android.data.messages.messageFailureMessage
import com.minotia.android.data.messages.pollDelayMillis
import com.minotia.android.data.messages.sortByTime
import com.minotia.android.data.messages.threadChanged
import com.minotia.android.data.messages.unreadNeedingReceipt
import com.minotia.android.data.messages.validateDraft
import com.minotia.android.data.model.Message
import com.minotia.android.data.repository.AuthRepository
import com.minotia.android.data.repository.MessagesRepository
import com.minotia.android.data.repository.OutgoingAttachment
import com.minotia.android.text.UiText
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * State and actions for one conversation thread: its messages
 * (polled), the draft [body] plus staged [attachments], the notification
 * [notificationMode], and receipts for incoming messages we have now read.
 */
class ConversationViewModel(
    private val appContext: Context,
    private val recipientType: RecipientType,
    private val recipientId: String,
    private val authRepository: AuthRepository,
    private val messagesRepository: MessagesRepository,
    /** Remembers user recipients after a successful send. */
    private val remembered: RememberedConversations,
) : ViewModel() {

    data class PendingAttachment(
        val file: LocalFile,
        /**
         * App-private temp copy originating in the camera, discarded once its
         * send lands or the attachment is removed; null for picked files.
         */
        val capturedFile: File? = null,
    )

    data class UiState(
        val messages: List<Message> = emptyList(),
        val myUserId: String? = null,
        val loading: Boolean = true,
        val body: String = "",
        val attachments: List<PendingAttachment> = emptyList(),
        val notificationMode: NotificationMode = NotificationMode.SINGLE,
        val sending: Boolean = false,
        val uploaded: Int = 0,
        val uploadTotal: Int = 0,
        val rejection: DraftRejection? = null,
        val error: UiText? = null,
        /**
         * Raw server error response body for a failed load or send, next to
         * the translated [error] line; null when unavailable.
         */
        val errorDetail: String? = null,
        /** True after repeated consecutive poll failures: data may be out of date. */
        val stale: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val receiptsRequested = mutableSetOf<String>()
    private var pollJob: Job? = null

    init {
        refresh()
    }

    /** Starts the 3-second message poll unless it is already running. */
    fun startPolling() {
        // Repeated calls, for example on every resume, must not start a second loop alongside the
        // first.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // Consecutive failures drive the retry backoff and, at
            // STALE_AFTER_FAILURES, the stale flag.
            var failures = 0
            while (isActive) {
                // The first poll comes only after one delay; the initial load is done by refresh
                // from init. The delay grows with consecutive failures.
                delay(pollDelayMillis(THREAD_POLL_INTERVAL_MS, failures))
                // Polls are skipped while a send is in flight; the failure count and stale flag
                // stay as they were for that tick.
                if (!_uiState.value.sending) {
                    val ok = load(silent = true)
                    failures = if (ok) 0 else failures + 1
                    // Set on every tick: two consecutive failures raise the flag, and one success
                    // clears it again.
                    _uiState.value = _uiState.value.copy(
                        stale = failures >= STALE_AFTER_FAILURES,
                    )
                }
            }
        }
    }

    /** Stops polling. */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        stopPolling()
        super.onCleared()
    }

    fun refresh() {
        viewModelScope.launch {
            // A foreground load clears the previous error line before it starts, so a stale
            // message does not sit next to fresh data.
            _uiState.value = _uiState.value.copy(loading = true, error = null, errorDetail = null)
            load(silent = false)
        }
    }

    /**
     * @return whether the list fetch succeeded — the poll loop's failure
     * counter resets on success and backs off on failure.
     */
    private suspend fun load(silent: Boolean): Boolean {
        try {
            // Null when no access token is stored; that null is passed on to the receipt
            // selection.
            val myUserId = authRepository.currentTokenInfo()
                ?.accessToken
                ?.let(::userIdFromAccessToken)
            val sorted = sortByTime(
                messagesRepository.listMessages(recipientType, recipientId),
            )
            val current = _uiState.value
            // Only publish the list when it changes.
            val listChanged = threadChanged(current.messages, sorted)
            // Keeping the current list instance when nothing changed lets the state compare equal,
            // so a quiet poll tick emits nothing new.
            _uiState.value = current.copy(
                messages = if (listChanged) sorted else current.messages,
                myUserId = myUserId,
                loading = false,
                stale = false,
            )
            // Receipts are only considered when the list changed; an unchanged poll cannot add new
            // incoming messages.
            if (listChanged) markIncomingRead(sorted, myUserId)
            return true
        } catch (c: CancellationException) {
            // Rethrown so cancelling the poll or the scope stops the coroutine instead of being
            // counted as a failed load.
            throw c
        } catch (e: Exception) {
            if (!silent) {
                // Foreground loads show the inline error line; silent polls
                // leave it alone.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = messageFailureMessage(messageFailureFor((e as? HttpException)?.code())),
                    errorDetail = detailOf(e),
                )
            } // silent polls retry quietly; the backoff delay throttles retries
            return false
        }
    }

    fun onBodyChanged(body: String) {
        _uiState.value = _uiState.value.copy(body = body, rejection = null)
    }

    fun onNotificationModeChanged(mode: NotificationMode) {
        _uiState.value = _uiState.value.copy(notificationMode = mode)
    }

    /** Adds a picked or captured file, re-running draft validation. */
    fun addAttachment(file: LocalFile, capturedFile: File? = null) {
        val current = _uiState.value
        val next = current.attachments + PendingAttachment(file, capturedFile)
        _uiState.value = current.copy(
            attachments = next,
            rejection = validateDraft(current.body, next.map { it.file.toDraft() }),
        )
    }

    fun removeAttachment(index: Int) {
        val current = _uiState.value
        // An out-of-range index does nothing.
        val removed = current.attachments.getOrNull(index) ?: return
        // Discard the capture's app-private temp copy the moment it is dropped.
        CaptureFiles.discard(removed.capturedFile)
        // Removal is by position, not by equality, because the same file may be attached twice and
        // produce equal entries.
        val next = current.attachments.filterIndexed { i, _ -> i != index }
        _uiState.value = current.copy(
            attachments = next,
            rejection = validateDraft(current.body, next.map { it.file.toDraft() }),
        )
    }

    /** Re-runs send-time validation and dispatches when the draft passes. */
    fun send() {
        val current = _uiState.value
        if (current.sending) return // re-entrant-safe
        // Typing clears the rejection without re-validating, so the draft is checked again here
        // before anything is sent.
        val rejection = validateDraft(current.body, current.attachments.map { it.file.toDraft() })
        if (rejection != null) {
            _uiState.value = current.copy(rejection = rejection)
            return
        }
        viewModelScope.launch {
            _uiState.value = current.copy(
                sending = true,
                uploaded = 0,
                uploadTotal = current.attachments.size,
                rejection = null,
                error = null,
                errorDetail = null,
            )
            try {
                val outgoing = current.attachments.map { pending ->
                    OutgoingAttachment(
                        draft = pending.file.toDraft(),
                        readBytes = { readAllBytes(appContext, pending.file.uri) },
                    )
                }
                messagesRepository.sendToConversation(
                    recipientType = recipientType,
                    recipientId = recipientId,
                    body = current.body,
                    notificationMode = current.notificationMode,
                    attachments = outgoing,
                    onUploadProgress = { uploaded, total ->
                        _uiState.value = _uiState.value.copy(
                            uploaded = uploaded,
                            uploadTotal = total,
                        )
                    },
                )
                // Only user threads are remembered, and only after a
                // successful send.
                if (recipientType == RecipientType.USER) remembered.remember(recipientId)
                // The captures are uploaded; their app-private temp copies are
                // no longer needed.
                current.attachments.forEach { CaptureFiles.discard(it.capturedFile) }
                _uiState.value = _uiState.value.copy(
                    body = "",
                    attachments = emptyList(),
                    sending = false,
                    uploaded = 0,
                    uploadTotal = 0,
                )
                // Reloads the thread so the sent message appears without waiting for the next
                // poll.
                refresh()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // Body, attachments and their capture copies are kept, so the user can retry the
                // same draft.
                _uiState.value = _uiState.value.copy(
                    sending = false,
                    error = messageFailureMessage(messageFailureFor((e as? HttpException)?.code())),
                    errorDetail = detailOf(e),
                )
            }
        }
    }

    /**
     * Marks the incoming messages not marked read yet this session; a failure
     * is ignored and does not disturb the visible error line.
     */
    private fun markIncomingRead(messages: List<Message>, myUserId: String?) {
        val pending = unreadNeedingReceipt(messages, myUserId, receiptsRequested)
        if (pending.isEmpty()) return
        // Ids are recorded before the requests run, so a later poll does not resend them while
        // they are in flight. A failed receipt stays recorded and is not retried this session.
        receiptsRequested.addAll(pending.map { it.id })
        viewModelScope.launch {
            pending.forEach { runCatching { messagesRepository.markRead(it.id) } }
        }
    }

    /** Raw error response body for the inline detail line; null when unavailable. */
    private fun detailOf(error: Throwable): String? =
        (error as? HttpException)?.run {
            // Reading the error body can throw, and a blank body is reported as no detail.
            runCatching { response()?.errorBody()?.string()?.takeIf { it.isNotBlank() } }.getOrNull()
        }

    private companion object {
        /** Consecutive failed load ticks before [UiState.stale]. */
        const val STALE_AFTER_FAILURES = 2
    }
}
