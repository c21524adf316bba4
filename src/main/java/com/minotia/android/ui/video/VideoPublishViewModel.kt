package com.minotia.android.ui.video

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.minotia.android.data.audio.MicrophoneOwnership
import com.minotia.android.data.video.VideoPublishPreflight
import com.minotia.android.data.video.VideoRoomTarget
import com.minotia.android.data.video.VideoSessionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The publisher VM for the Video Room.
 *
 * One attempt = one publish session: start() runs the preflight; a GO makes
 * the publisher and starts it. stop() releases it and ends the server
 * publish session (group), or drops the cached call key (call).
 */
class VideoPublishViewModel(
    private val appContext: Context,
    private val repository: VideoSessionRepository,
    private val target: VideoRoomTarget,
    private val senderMcId: String,
    private val microphoneOwnership: MicrophoneOwnership,
    // Injectable so a fake publisher can stand in for the real one.
    private val publisherFactory: (Context, CoroutineScope) -> VideoPublishing = { ctx, scope ->
        VideoPublisher(ctx, scope, microphoneOwnership)
    },
) : ViewModel() {

    sealed interface UiState {
        object Idle : UiState

        /** Preflight in flight. */
        object Preparing : UiState

        /** Preflight refused — operator-readable, nothing joined. */
        data class Refused(
            val code: String,
            val message: String,
            // The fingerprint pair of a fingerprint-mismatch refusal — null
            // for every other refusal kind.
            val myFingerprint: String? = null,
            val serverFingerprint: String? = null,
        ) : UiState

        /** Publishing (or connecting) — the semantic publisher state inside. */
        data class Streaming(
            val cleared: VideoPublishPreflight.Cleared,
            val publisher: VideoPublisher.State,
        ) : UiState
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var publisher: VideoPublishing? = null
    private var sessionId: String? = null
    private var startJob: Job? = null

    /** The id of the room this VM serves. */
    val roomTargetId: String get() = target.id
    val isCall: Boolean get() = target is VideoRoomTarget.Call

    fun start() {
        // Idle and Refused both allow a new attempt. A retry after a refusal starts a fresh
        // preflight.
        when (_uiState.value) {
            // Already preparing or streaming: ignore the repeated call.
            is UiState.Preparing, is UiState.Streaming -> return
            else -> Unit
        }
        _uiState.value = UiState.Preparing
        startJob = viewModelScope.launch {
            val verdict = when (val t = target) {
                is VideoRoomTarget.Call -> repository.startCall(t.id, senderMcId)
                is VideoRoomTarget.Group -> repository.startPublishing(t, senderMcId)
            }
            if (!isActive) {
                // stop() came during the preflight: end a session it opened.
                if (verdict is VideoPublishPreflight.Verdict.Go) {
                    sessionId = verdict.cleared.sessionId
                    endServerSession()
                }
                return@launch
            }
            when (verdict) {
                is VideoPublishPreflight.Verdict.Stop -> {
                    val r = verdict.refusal
                    _uiState.value = if (r is VideoPublishPreflight.Refusal.FingerprintMismatch) {
                        UiState.Refused(r.code, r.summary, r.mine, r.server)
                    } else {
                        UiState.Refused(r.code, r.summary)
                    }
                }
                is VideoPublishPreflight.Verdict.Go -> {
                    // Stored before the publisher starts so that the failure path and stop() can
                    // both end this session.
                    sessionId = verdict.cleared.sessionId
                    val pub = publisherFactory(appContext, viewModelScope)
                    publisher = pub
                    // Set to Streaming before pub.start() so that the state callback below finds a
                    // Streaming value to update from the first report onward.
                    _uiState.value = UiState.Streaming(verdict.cleared, VideoPublisher.State())
                    // A failed connect becomes an operator-readable refusal
                    // instead of letting the coroutine die silently.
                    try {
                        pub.start(verdict.cleared) { state ->
                            val cur = _uiState.value
                            // Publisher reports are applied only while Streaming. A report that
                            // arrives after stop() (Idle) or after a refusal leaves that state in
                            // place.
                            if (cur is UiState.Streaming) {
                                _uiState.value = cur.copy(publisher = state)
                            }
                        }
                    } catch (ce: CancellationException) {
                        // Rethrown so that cancelling viewModelScope (the VM being cleared) ends
                        // the coroutine instead of showing up as a refusal with a teardown.
                        throw ce
                    } catch (e: Exception) {
                        // Falls back to the class name when the exception has no message.
                        val msg = e.message ?: e.javaClass.simpleName
                        // The step is only known for the concrete VideoPublisher. An injected fake
                        // yields "unknown".
                        val step = (pub as? VideoPublisher)?.step ?: "unknown"
                        // Walk up to three wrapped causes so the message tells
                        // the actual reason, not just the surface symptom.
                        val reason = buildString {
                            append("Could not join the video room at step '")
                            append(step)
                            append("': ")
                            append(msg)
                            var c: Throwable? = e.cause
                            var depth = 0
                            // At most three causes are appended. For a chain e → c1 → c2 → c3 →
                            // c4, only c1 to c3 appear. The cap also bounds the loop if a cause
                            // chain refers back to itself.
                            while (c != null && depth < 3) {
                                append(" <- ")
                                append(c.javaClass.simpleName)
                                c.message?.let { append(": ").append(it) }
                                c = c.cause
                                depth += 1
                            }
                        }
                        // Tear down the half-joined publisher before ending
                        // the server session.
                        runCatching { pub.stop() }
                            .onFailure { t ->
                                Log.w(
                                    TAG,
                                    "teardown after a failed publish also failed",
                                    t,
                                )
                            }
                        // Dropped before ending the session so that a later stop() or onCleared()
                        // does not stop this publisher a second time.
                        publisher = null
                        runCatching { endServerSession() }
                            .onFailure { t ->
                                Log.w(TAG, "could not end the server session", t)
                            }
                        Log.w(TAG, "publish failed: $reason", e)
                        _uiState.value = UiState.Refused(
                            code = "livekit_connect_failed",
                            message = reason,
                        )
                    }
                }
            }
        }
    }

    // Safe to call in any state. With no publisher and no session, it only resets the state to
    // Idle.
    fun stop() {
        startJob?.cancel()
        startJob = null
        publisher?.stop()
        publisher = null
        endServerSession()
        _uiState.value = UiState.Idle
    }

    private fun endServerSession() {
        val sid = sessionId ?: return
        // Cleared first, so a second call (stop() after a failed start, or stop() twice) ends the
        // session only once.
        sessionId = null
        when (target) {
            // For a call, just drop the cached call key.
            is VideoRoomTarget.Call -> repository.releaseCallKey()
            else -> viewModelScope.launch { repository.endSession(sid) }
        }
    }

    // Only the publisher is stopped here. sessionId and the server session are left untouched.
    override fun onCleared() {
        // Never leave a running publisher behind the VM.
        publisher?.stop()
        publisher = null
        super.onCleared()
    }

    private companion object {
        const val TAG = "VideoPublish"
    }

    class Factory(
        private val appContext: Context,
        private val repository: VideoSessionRepository,
        private val target: VideoRoomTarget,
        private val senderMcId: String,
        private val microphoneOwnership: MicrophoneOwnership,
        private val publisherFactory: (Context, CoroutineScope) -> VideoPublishing = { ctx, scope ->
            VideoPublisher(ctx, scope, microphoneOwnership)
        },
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Accepts VideoPublishViewModel or any supertype of it. The unchecked cast below
            // relies on this check.
            require(modelClass.isAssignableFrom(VideoPublishViewModel::class.java)) {
                "Unknown ViewModel class: $modelClass"
            }
            return VideoPublishViewModel(
                appContext,
                repository,
                target,
                senderMcId,
                microphoneOwnership,
                publisherFactory,
            ) as T
        }
    }
}
