package com.minotia.android.data.network

import com.minotia.android.R
import com.minotia.android.data.AppConfig
import com.minotia.android.data.model.FloorSocketMessage
import com.minotia.android.data.model.parseFloorSocketMessage
import com.minotia.android.service.LinkGiveUpReason
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Builds the OkHttp request for the floor WebSocket of one group, token in the `Authorization` header. */
fun floorHandshakeRequest(wsBaseUrl: String, groupId: String, token: String): Request =
    Request.Builder()
        .url("${wsBaseUrl}floor/subscribe/$groupId")
        .header("Authorization", "Bearer $token")
        .build()

/**
 * Floor-control WebSocket client built on OkHttp's WebSocket support. Renewing the group
 * token before it lapses is this client's job, driven by the server's `TokenExpiring` message.
 */
class FloorSocketClient(
    /**
     * Renews the group token so the next `openSocket` handshakes with a fresh one. Returns
     * false when it can't.
     */
    private val renewToken: suspend () -> Boolean,
    /**
     * Returns the currently held group token for the handshake. A null or empty token makes
     * `openSocket` reject with [LinkGiveUpReason.NOT_SIGNED_IN] instead of connecting.
     */
    private val tokenForHandshake: suspend () -> String?,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build(),
) {
    sealed interface Event {
        data class State(val floorState: FloorSocketMessage.FloorState) : Event
        data class Disconnected(val reason: UiText, val closeCode: Int? = null) : Event
        /**
         * Distinct from [Disconnected]: the link was refused, with [giveUpReason] telling why
         * so the user-facing side can decide how to word it.
         */
        data class Rejected(val giveUpReason: LinkGiveUpReason) : Event

        data object Connecting : Event
    }

    /**
     * SupervisorJob keeps one failed launched task from cancelling the others; IO covers the
     * suspending token calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var webSocket: WebSocket? = null

    // Generation counter: OkHttp callbacks from a previous connection can arrive after the
    // socket has been replaced. Each Listener keeps the generation it was opened with, so
    // callbacks from a superseded socket can be told apart.
    @Volatile
    private var socketGeneration = 0
    // Diagnostic counters.
    @Volatile
    var opens = 0
        private set

    @Volatile
    var closesReported = 0
        private set

    @Volatile
    var supersededFramesIgnored = 0
        private set

    @Volatile
    var supersededClosesIgnored = 0
        private set

    @Volatile
    var orphansClosed = 0
        private set

    @Volatile
    var renewalsFailed = 0
        private set

    @Volatile
    var statesEmittedOutOfBand = 0
        private set  // tryEmit found the buffer full and a launched emit was used

    // One heal-the-token retry per connect() intent; reset on the next connect().
    private var retriedAfterRefresh = false
    /**
     * replay = 1 hands a late collector the most recent event. The 16 extra slots let tryEmit in
     * onMessage succeed while collectors lag; tryEmit returns false only once those slots are
     * full.
     */
    private val _events = MutableSharedFlow<Event>(
        replay = 1,
        extraBufferCapacity = 16,
    )
    val events: SharedFlow<Event> = _events.asSharedFlow()

    private var groupId: String? = null

    /**
     * Opens (or re-opens) the socket for [groupId], closing any socket that is still open.
     */
    fun connect(groupId: String) {
        this.groupId = groupId
        // A fresh connect() restores the one heal-the-token retry.
        retriedAfterRefresh = false
        // Close the old socket before opening the next one without waiting for a close
        // callback. Bumping the generation makes any of its queued callbacks stale.
        synchronized(this) {
            webSocket?.let { old ->
                orphansClosed++
                socketGeneration++
                runCatching { old.close(1000, "replaced by reconnect") }
                webSocket = null
            }
        }
        scope.launch {
            // Connecting is emitted first, so a NOT_SIGNED_IN rejection from openSocket always
            // follows it.
            _events.emit(Event.Connecting)
            openSocket(groupId)
        }
    }

    fun close() {
        // This is set before closing, so the onClosed that follows is dropped instead of being
        // reported as Disconnected.
        closedByClient = true
        webSocket?.close(1000, "client closed")
        webSocket = null
        // Once the scope is cancelled, coroutines launched by a later connect() never run.
        scope.cancel()
    }

    private suspend fun openSocket(groupId: String) {
        // No token: reject right away instead of opening the socket or trying to renew.
        val token = runCatching { tokenForHandshake() }.getOrNull()
        // An empty string counts as no token, the same as null or a throwing provider.
        if (token.isNullOrEmpty()) {
            _events.emit(Event.Rejected(LinkGiveUpReason.NOT_SIGNED_IN))
            return
        }
        // An https base URL becomes wss and an http one becomes ws; any other scheme passes
        // through unchanged.
        val request = floorHandshakeRequest(wsBaseUrl(), groupId, token)
        synchronized(this) {
            // New generation per socket open, so callbacks from a replaced socket are ignored.
            socketGeneration++
            val gen = socketGeneration
            webSocket?.let { old -> runCatching { old.close(1000, "replaced by reconnect") } }
            webSocket = okHttpClient.newWebSocket(request, Listener(gen))
        }
    }

    // Re-read on every call rather than fixed at construction.
    private fun wsBaseUrl(): String = AppConfig.FLOOR_CONTROL_BASE_URL
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://")

    /** Renew the token, then reopen with a fresh-token handshake and close the old socket. */
    private suspend fun reconnectWithFreshToken(old: WebSocket?) {
        // If renewal fails, the current socket stays as it is and only the counter records the
        // failure.
        if (!renewToken()) {
            renewalsFailed++
            return
        }
        groupId?.let { openSocket(it) }
        // The old socket is closed only after the new one is opened. openSocket has already bumped
        // the generation, so the old socket's close callback is counted as superseded and never
        // reported.
        old?.close(1000, "replaced by fresh-token socket")
    }

    private inner class Listener(private val generation: Int) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Only the current connection's frames count; a superseded socket can keep
            // delivering messages for a moment.
            if (generation != socketGeneration) {
                supersededFramesIgnored++
                return
            }
            // Inside this listener, `webSocket` is the socket that delivered the frame, not the
            // field, so TokenExpiring replaces that exact socket.
            when (val message = parseFloorSocketMessage(text)) {
                is FloorSocketMessage.FloorState -> {
                    // tryEmit so the OkHttp callback thread doesn't block on a slow
                    // collector; fall back to a launched suspending emit when the buffer
                    // is full.
                    if (!_events.tryEmit(Event.State(message))) {
                        statesEmittedOutOfBand++
                        scope.launch { _events.emit(Event.State(message)) }
                    }
                }
                is FloorSocketMessage.TokenExpiring -> {
                    // Renew the token and reopen before it lapses.
                    scope.launch { reconnectWithFreshToken(webSocket) }
                }
                // Unrecognized control messages are ignored.
                is FloorSocketMessage.UnknownControl -> Unit
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Only the current generation counts.
            if (generation == socketGeneration) opens++
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Report only closes of the current socket that this client didn't ask for;
            // closes of superseded sockets or after close() are dropped.
            if (generation != socketGeneration || closedByClient) {
                // This counter also includes closes that follow close(), not just superseded ones.
                supersededClosesIgnored++
                return
            }
            closesReported++
            scope.launch {
                _events.emit(
                    Event.Disconnected(
                        UiText.Raw("closed $code" + if (reason.isEmpty()) "" else " $reason"),
                        closeCode = code,
                    ),
                )
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures of a superseded socket are dropped.
            if (generation != socketGeneration) return
            // A 403 on the handshake means the group token lapsed: renew it and retry,
            // once per connect().
            if (response?.code == 403) {
                scope.launch {
                    // This allows one renew-and-retry per connect(): a second 403 before the next
                    // connect() gives REFUSED instead of another renewal.
                    if (retriedAfterRefresh) {
                        _events.emit(Event.Rejected(LinkGiveUpReason.REFUSED))
                        return@launch
                    }
                    retriedAfterRefresh = true
                    if (!renewToken()) {
                        // Renewal failed as well: treat it as an expired session.
                        _events.emit(Event.Rejected(LinkGiveUpReason.SESSION_EXPIRED))
                        return@launch
                    }
                    // openSocket reads the renewed token and opens under a new generation, so the
                    // failed socket's late callbacks are ignored.
                    groupId?.let { openSocket(it) }
                }
            } else {
                scope.launch {
                    // When the throwable carries no message, the localized floor_connection_failed
                    // string is used.
                    _events.emit(Event.Disconnected(t.message?.let(UiText::Raw) ?: uiText(R.string.floor_connection_failed), null))
                }
            }
        }
    }

    // Set only by close(), so the close that follows our own termination isn't reported.
    @Volatile
    private var closedByClient = false
}
