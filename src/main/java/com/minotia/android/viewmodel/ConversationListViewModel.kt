package com.minotia.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.messages.Conversation
import com.minotia.android.data.messages.ConversationGroup
import com.minotia.android.data.messages.RecipientType
import com.minotia.android.data.messages.RememberedConversations
import com.minotia.android.data.messages.buildConversations
import com.minotia.android.data.messages.messageFailureFor
import com.minotia.android.data.messages.messageFailureMessage
import com.minotia.android.data.messages.pollDelayMillis
import com.minotia.android.data.messages.unreadCount
import com.minotia.android.data.repository.AuthRepository
import com.minotia.android.data.repository.GroupRepository
import com.minotia.android.data.repository.MessagesRepository
import com.minotia.android.text.UiText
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
 * Drives the conversation list: the signed-in user's groups plus their remembered direct
 * conversations, built around the user's inbox.
 *
 * Loads once when created, re-fetches on [refresh], and lets the user start or forget a
 * direct conversation ([startDirectConversation], [forgetDirectConversation]).
 *
 * While the screen is foregrounded, polls the inbox based on [POLL_INTERVAL_MS] to notice
 * incoming messages — [startPolling]/[stopPolling] tie this to the screen's own visibility.
 */
class ConversationListViewModel(
    private val authRepository: AuthRepository,
    private val groupRepository: GroupRepository,
    private val messagesRepository: MessagesRepository,
    private val remembered: RememberedConversations,
) : ViewModel() {

    sealed interface UiState {
        data object Loading : UiState
        data class Ready(
            val myUserId: String?,
            val conversations: List<Conversation>,
            val inboxUnread: Int,
            val refreshing: Boolean,
            val warning: UiText?,
        ) : UiState
        data class Error(val message: UiText) : UiState
    }

    /**
     * Stays Loading until the first refresh launched from init settles.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** The last groups snapshot fetched by [refresh] — the polling loop re-uses it instead of re-fetching groups itself. */
    private var lastGroups: List<ConversationGroup>? = null

    /** Held only so the polling loop can be cancelled when the screen leaves foreground. */
    private var pollJob: Job? = null

    init {
        refresh()
    }

    /**
     * Starts the foreground inbox-polling loop. Idempotent — a second call while the loop
     * is still running does nothing.
     */
    fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            var failureStreak = 0
            var showingStale = false
            while (isActive) {
                // The loop waits before its first poll, so starting it never fires a request
                // immediately. failureStreak feeds the backoff.
                delay(pollDelayMillis(POLL_INTERVAL_MS, failureStreak))
                val refreshed = pollInbox()
                failureStreak = if (refreshed) 0 else failureStreak + 1
                // The streak is already updated, so polls that start while the state is Loading or
                // Error still count toward backoff. Only the warning handling is skipped.
                val ready = _uiState.value as? UiState.Ready ?: continue
                // Exactly equal, not at least: the stale note is written once when the streak
                // reaches the threshold, and further failures leave whatever warning is showing.
                // showingStale records that this loop set it, so a success clears only its own
                // note.
                if (failureStreak == STALE_AFTER_FAILURES) {
                    _uiState.value = ready.copy(
                        warning = messageFailureMessage(messageFailureFor(null))
                    )
                    showingStale = true
                } else if (refreshed && showingStale) {
                    _uiState.value = ready.copy(warning = null)
                    showingStale = false
                }
            }
        }
    }

    /** Stops the polling loop — call when the screen leaves foreground (e.g. app backgrounded). */
    fun stopPolling() {
        pollJob?.cancel()
        // Clearing the reference lets a later startPolling launch a fresh loop.
        pollJob = null
    }

    /** A ViewModel can outlive its screen; a background poll must not leak past this. */
    override fun onCleared() {
        stopPolling()
        super.onCleared()
    }

    /**
     * Re-fetches only the inbox and rebuilds the conversation list around it —
     * groups were already fetched by the last [refresh] and cached for this reuse. No-op
     * (returns `false` without touching [_uiState]) rather than error if no full [refresh]
     * has succeeded yet: there's nothing to poll against. [refresh] itself remains the
     * place a fetch failure is reported to the UI — a single failed poll isn't.
     *
     * @return `true` when a poll attempt ran to completion (the list/badge was refreshed,
     *   even if nothing changed); `false` when there was nothing to poll against or the
     *   request failed — used by [startPolling]'s failure-backoff tracking.
     */
    private suspend fun pollInbox(): Boolean {
        // Polling needs a Ready state, a cached groups snapshot and a userId; missing any counts
        // as a failed attempt.
        val ready = _uiState.value as? UiState.Ready ?: return false
        val groups = lastGroups ?: return false
        val myUserId = ready.myUserId ?: return false
        val inbox = try {
            messagesRepository.listMessages(RecipientType.USER, myUserId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        // State is re-read after the request suspends. If it is no longer Ready, the attempt still
        // counts as completed. Copying from current rather than ready keeps any refreshing or
        // warning change made in the meantime.
        val current = _uiState.value as? UiState.Ready ?: return true
        _uiState.value = current.copy(
            conversations = buildConversations(myUserId, groups, inbox, remembered.all()),
            inboxUnread = unreadCount(inbox, myUserId),
        )
        return true
    }

    fun refresh() {
        viewModelScope.launch {
            val previous = _uiState.value as? UiState.Ready
            // A new refresh drops any previous warning, including a stale note set by polling.
            if (previous != null) _uiState.value = previous.copy(refreshing = true, warning = null)
            try {
                val myUserId = currentUserId()
                // Fetch the full inbox once and bucket it into conversations client-side.
                val groupsSnapshot = runCatching { groupRepository.myGroups() }.getOrNull()
                // A missing userId gives an empty list rather than null, so it counts as a
                // successful inbox fetch. It neither triggers the Error branch below nor adds a
                // warning.
                val inbox = if (myUserId == null) {
                    // Without a decodable userId there's nothing to query the inbox with.
                    emptyList()
                } else {
                    runCatching { messagesRepository.listMessages(RecipientType.USER, myUserId) }.getOrNull()
                }
                // Error is reached only on a first load where both fetches returned null;
                // otherwise partial or earlier data is kept.
                if (groupsSnapshot == null && inbox == null && previous == null) {
                    // A first load (no previous UiState to keep showing) where *everything*
                    // failed — there is genuinely nothing to show, so Error it rather than
                    // an empty Ready list.
                    _uiState.value = UiState.Error(
                        messageFailureMessage(messageFailureFor(null))
                    )
                    return@launch
                }
                // The cache is replaced only on success, so a failed groups fetch keeps the
                // previous snapshot for both this list and polling.
                if (groupsSnapshot != null) lastGroups = groupsSnapshot.groups.map { ConversationGroup(it.id, it.name) }
                // Failed queries don't throw here — they degrade to an empty list, and the
                // partial result is shown with a warning.
                val groups = lastGroups ?: emptyList()
                val inboxList = inbox ?: emptyList()
                _uiState.value = UiState.Ready(
                    myUserId = myUserId,
                    conversations = buildConversations(myUserId, groups, inboxList, remembered.all()),
                    inboxUnread = unreadCount(inbox ?: emptyList(), myUserId),
                    refreshing = false,
                    warning = if (groupsSnapshot == null || inbox == null) {
                        messageFailureMessage(messageFailureFor(null))
                    } else null,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An HTTP failure keeps its status code for the message.
                val cause = (e as? HttpException)?.code()
                val message = messageFailureMessage(messageFailureFor(cause))
                // If there was a list already, keep it, stop the refresh spinner and surface
                // the error on top of it instead of throwing the list away.
                _uiState.value = if (previous != null) {
                    previous.copy(refreshing = false, warning = message)
                } else {
                    UiState.Error(message)
                }
            }
        }
    }

    /**
     * Starts remembering a conversation with the user whose id is [userId] — refresh() then
     * shows it as a direct conversation from now on.
     */
    fun startDirectConversation(userId: String) {
        viewModelScope.launch {
            // The id is remembered before refresh runs, so refresh's call to remembered.all()
            // already includes it.
            remembered.remember(userId)
            refresh()
        }
    }

    /** Removes a direct conversation with [userId] from the remembered list, then refreshes. */
    fun forgetDirectConversation(userId: String) {
        viewModelScope.launch {
            // The id is forgotten before refresh, so the rebuilt list no longer shows it.
            remembered.forget(userId)
            refresh()
        }
    }

    /**
     * Null when there is no token info or no access token.
     */
    private suspend fun currentUserId(): String? =
        authRepository.currentTokenInfo()?.accessToken?.let(::userIdFromAccessToken)

    private companion object {
        /** Base inbox-poll interval while foregrounded. */
        const val POLL_INTERVAL_MS = 10_000L

        /** Consecutive failed polls before a stale-data note appears. */
        const val STALE_AFTER_FAILURES = 2
    }
}
