package com.minotia.android.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteCallbackList
import android.os.SystemClock
import android.util.Log
import com.minotia.android.R
import com.minotia.android.data.AppGraph
import com.minotia.android.data.AudioEngineConfig
import com.minotia.android.data.audio.PttAudioPipeline
import com.minotia.android.data.audio.PttAudioStatus
import com.minotia.android.data.audio.TransmitDiagnostics
import com.minotia.android.data.audio.hasRecordAudioPermission
import com.minotia.android.data.audio.audioStateLine
import com.minotia.android.data.auth.BorrowedTokenSupply
import com.minotia.android.data.auth.StoredToken
import com.minotia.android.data.model.DirectCallState
import com.minotia.android.data.model.FloorSocketMessage
import com.minotia.android.data.model.FloorSpeaker
import com.minotia.android.data.model.GroupAudioMode
import com.minotia.android.data.model.callsShouldRun
import com.minotia.android.data.model.duplexAwareMode
import com.minotia.android.data.model.groupAudioMode
import com.minotia.android.data.network.FloorSocketClient
import com.minotia.android.data.network.HandshakeTokenSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The group session as a foreground service. The floor socket, the audio pipeline
 * and the direct calls live here, and a partial wake lock keeps the CPU awake for
 * the duration of the session.
 */
open class PttSessionService : Service() {

    internal val binder = SessionBinder()

    /** In-process access to the session. */
    inner class SessionBinder : Binder() {
        val state: StateFlow<SessionState> get() = _state
        val audioStatus: StateFlow<PttAudioStatus> get() = _audioStatus
        val diagnostics: StateFlow<TransmitDiagnostics> get() = _diagnostics
        fun requestFloor() = this@PttSessionService.requestFloor()
        fun releaseFloor() = this@PttSessionService.releaseFloor()

        /** Closes the microphone the moment the hold-to-talk is released. */
        fun stopTransmittingNow() = this@PttSessionService.stopTransmittingNow()

        /** Which group the screen shows, and whether the app is in the foreground. */
        fun setWatchedGroup(groupId: String?, appInForeground: Boolean) {
            watchedGroupId = groupId
            screenSaysForeground = appInForeground
        }

        // The foreground flag is read from AppVisibility when the caller does not pass one.
        fun setWatchedGroup(groupId: String?) =
            setWatchedGroup(groupId, AppVisibility.isForeground)

        /** The diagnostic export — see [SessionTrace]. A summary line is recorded first. */
        fun exportTrace(): String {
            // "(owner)" marks the process that keeps its own tokens rather than borrowing them.
            val token = borrowedTokens?.let {
                "seq=${it.lastSeenSequence} asked=${it.asksMade} answered=${it.asksAnswered}"
            } ?: "(owner)"
            // The summary is recorded before export so it is part of what export returns.
            SessionTrace.record(
                SessionTrace.Area.SESSION,
                "SUMMARY registrations requested this session=$registrationsRequested | " +
                    "live pipelines now=$livePipelines | " +
                    "live floor sockets now=${if (floorSocket != null) 1 else 0} | " +
                    "state=${_state.value::class.simpleName} | " +
                    "listeners=$listenersRegistered pushed=$snapshotsPushed failed=$snapshotsFailed | " +
                    "token=$token",
            )
            return SessionTrace.export(this@PttSessionService)
        }

        /** The process-life log — see [SessionLifeLog]. */
        suspend fun exportSessionLog(): String = lifeLog.export()
    }

    /** The cross-process door, for callers in another process. */
    private val remote = object : IAudioSession.Stub() {
        override fun snapshot(): String = currentSnapshot().encode()

        override fun addListener(listener: IAudioSessionListener?) {
            if (listener == null) return
            // register returns false for a listener already registered or after kill, and only a
            // true result is counted.
            if (listeners.register(listener)) {
                listenersRegistered++
                SessionTrace.record(
                    SessionTrace.Area.SESSION,
                    "listener registered (now $listenersRegistered) from pid=${Binder.getCallingPid()}",
                )
                // The new listener gets the current snapshot at once instead of waiting for the
                // next change.
                pushSnapshot(listener)
            }
        }

        override fun removeListener(listener: IAudioSessionListener?) {
            if (listener == null) return
            // The count drops only if the listener was actually registered.
            if (listeners.unregister(listener)) listenersRegistered--
        }

        override fun requestFloor() = binder.requestFloor()
        override fun releaseFloor() = binder.releaseFloor()
        override fun stopTransmittingNow() = binder.stopTransmittingNow()

        override fun setWatchedGroup(groupId: String?, appInForeground: Boolean) =
            binder.setWatchedGroup(groupId, appInForeground)

        /** Another process overwrote the token file; make this process read it now. */
        override fun tokenRenewed() {
            borrowedTokens?.onFileChanged()
        }

        override fun saveTransmitReport(): String =
            runBlocking { this@PttSessionService.saveTransmitReport() }

        override fun saveLoopbackRecording(): String =
            runBlocking { SaveLoopbackRecordingCommand(this@PttSessionService).execute() }

        override fun exportTrace(): String = binder.exportTrace()

        override fun exportSessionLog(): String = runBlocking { lifeLog.export() }

        override fun placeCall(peerId: String?) {
            peerId?.takeIf { it.isNotBlank() }?.let { callSession?.place(it) }
        }

        override fun placeVideoCall(peerId: String?) {
            peerId?.takeIf { it.isNotBlank() }?.let { callSession?.place(it, true) }
        }

        override fun acceptCall() {
            callSession?.accept()
        }

        override fun declineCall() {
            callSession?.decline()
        }

        override fun endCall() {
            callSession?.end()
        }
    }

    private val listeners = RemoteCallbackList<IAudioSessionListener>()
    private var listenersRegistered = 0
    private var snapshotsPushed = 0
    private var snapshotsFailed = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _state = MutableStateFlow<SessionState>(SessionState.Idle)
    internal val _audioStatus = MutableStateFlow<PttAudioStatus>(PttAudioStatus.Idle)
    internal val _diagnostics = MutableStateFlow(TransmitDiagnostics())

    /** Which speaker last passed through the alert decision, and when the alert last fired. */
    private var lastSpeakerId: String? = null
    private var lastAlertAtMillis: Long? = null

    /** Set while the floor socket waits to reconnect; read from the network callback. */
    @Volatile internal var awaitingReconnect = false

    private lateinit var lifeLog: SessionLifeLog
    @Volatile private var watchedGroupId: String? = null
    @Volatile private var screenSaysForeground = false

    /** Set only in the audio process, which borrows the tokens of the main one. */
    private var borrowedTokens: BorrowedTokenSupply? = null

    private var statusJob: Job? = null
    private var diagnosticsJob: Job? = null
    private var floorSocket: FloorSocketClient? = null
    private var handshakeTokens: HandshakeTokenSource? = null
    private var floorJob: Job? = null
    internal var pipeline: PttAudioPipeline? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var tickJob: Job? = null
    private var groupTitle: String = ""

    private var tickJournal = TickJournal(60_000L)
    private var lastTickAtMillis = 0L

    /** Direct calls. Null while the flag is off OR while there is no identity. */
    private var callSession: DirectCallSession? = null
    /** The identity calls ride on. */
    private var callsUserId: String? = null

    private val alert by lazy { IncomingCallAlert(this) }

    private val vintage by lazy { ProcessVintage.capture(this) }

    override fun onCreate() {
        super.onCreate()
        // The audio process reads the tokens the main process stores, and asks it to renew them.
        if (CurrentProcess.isAudio(application)) {
            val filesDir = applicationContext.filesDir
            // The files directory is captured once. The reader opens the token file on every call,
            // so changes made by the main process are seen.
            borrowedTokens = AppGraph.useBorrowedTokens({ StoredToken.read(filesDir) }) {
                TokenRenewalReceiver.ask(applicationContext)
            }
        }
        lifeLog = SessionLifeLog(this)
        SessionNotifications.ensureChannels(this)
        scope.launch { lifeLog.record(LifeEventKind.SERVICE_CREATED) }
    }

    override fun onBind(intent: Intent?): IBinder = remote

    /** START_STICKY: the system restarts the service after killing it. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_LEAVE_GROUP -> leave()
            ACTION_SESSION_EXPIRED -> sessionExpired(
                intent.getStringExtra(EXTRA_EXPIRY_REASON) ?: "unknown"
            )
            ACTION_JOIN_GROUP -> {
                val groupId = intent.getStringExtra(EXTRA_GROUP_ID)
                val userId = intent.getStringExtra(EXTRA_USER_ID)
                val title = intent.getStringExtra(EXTRA_GROUP_TITLE)
                // No identity is a refusal the caller is owed an answer to. See [SessionFailure].
                if (groupId.isNullOrBlank() || userId.isNullOrBlank()) {
                    // Missing parts of the target are kept as empty strings in the Failed state.
                    _state.value = SessionState.Failed(
                        SessionTarget(groupId ?: "", userId ?: ""),
                        SessionFailure.NO_IDENTITY,
                    )
                    stopIfIdle()
                } else {
                    // When no title is given, the group id is shown instead.
                    groupTitle = title?.takeIf { it.isNotBlank() } ?: groupId
                    join(SessionTarget(groupId, userId))
                }
            }
            ACTION_START_SURVIVAL_PROBE -> startProbe()
            ACTION_STOP_SURVIVAL_PROBE -> stopProbe()
            ACTION_START_CALLS -> startCalls(intent.getStringExtra(EXTRA_USER_ID))
            else -> if (_state.value is SessionState.Idle) stopIfIdle()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Killing the list first means no listener is called back during teardown.
        runCatching { listeners.kill() }
        runBlocking { lifeLog.record(LifeEventKind.SERVICE_DESTROYED) }
        probing = false
        teardownSession()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The survival probe: the foreground, the wake lock and the ticks of a session,
     * without a group, a socket or audio.
     */
    private fun startProbe() {
        if (probing) return
        // The flag is set before going foreground and reset on refusal, so stopIfIdle can stop the
        // service.
        probing = true
        groupTitle = getString(R.string.ptt_probe_title)
        if (!goForeground(mic = false)) {
            probing = false
            stopIfIdle()
            return
        }
        acquireWakeLock()
        startTicking()
        scope.launch {
            // Each probe starts a fresh life log, unlike join, which only appends.
            lifeLog.clear()
            lifeLog.record(LifeEventKind.SESSION_JOINED)
            publish()
        }
    }

    private fun stopProbe() {
        if (!probing) return
        probing = false
        stopTicking()
        // A session that is still live keeps the wake lock and gets its own tick loop again.
        if (pipeline != null || floorSocket != null) startTicking() else releaseWakeLock()
        scope.launch { lifeLog.record(LifeEventKind.SESSION_LEFT) }
        stopIfIdle()
    }

    private var probing = false

    /** How many sessions have been built while this service lived. */
    private var registrationsRequested = 0

    /** Live audio pipelines right now. */
    private val livePipelines get() = if (pipeline != null) 1 else 0

    /** Joining while already in a session may ignore the request or replace the session. */
    private fun join(target: SessionTarget) {
        // Whether a pipeline or socket is held is passed alongside the state, so resources that
        // outlived the state still count as a live session.
        val action = joinAction(_state.value, target, pipeline != null || floorSocket != null)
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "JOIN asked for ${target.groupId} while state=${_state.value::class.simpleName} | " +
                "pipeline=${pipeline != null} socket=${floorSocket != null} -> $action | " +
                "registrations so far=$registrationsRequested",
        )
        when (action) {
            JoinAction.IGNORE -> return
            JoinAction.REPLACE -> {
                SessionTrace.record(SessionTrace.Area.SESSION, "replacing the live session — disposing the old one first")
                teardownSession()
            }
            JoinAction.START -> Unit
        }
        // This is counted only after IGNORE has returned, so it counts sessions actually built.
        registrationsRequested++
        SessionTrace.record(SessionTrace.Area.SESSION, "building session #$registrationsRequested (live pipelines before: 0)")
        _state.update { reduce(it, SessionCommand.Join(target)) }

        // Nothing has been acquired yet (wake lock, ticks, pipeline and socket come later), so
        // stopping is all there is to undo.
        if (!goForeground(mic = true)) {
            _state.update { reduce(it, SessionCommand.JoinFailed(target, SessionFailure.FOREGROUND_REFUSED)) }
            stopIfIdle()
            return
        }
        acquireWakeLock()
        startTicking()

        val created = PttAudioPipeline(
            context = applicationContext,
            groupId = target.groupId,
            userId = target.userId,
            mediaRepository = AppGraph.mediaRepository(this),
            floorRepository = AppGraph.floorRepository(this),
            kmsRepository = AppGraph.kmsRepository(this),
        )
        pipeline = created
        statusJob = scope.launch { JoinAudioStatusRunner(created, this@PttSessionService).execute() }
        diagnosticsJob = scope.launch { JoinDiagnosticsRunner(created, this@PttSessionService, target).execute() }
        SessionTrace.record(SessionTrace.Area.SESSION, "pipeline created and asked to join")
        created.join()

        // Renews the token before the floor socket opens; true while more than a minute is left.
        val socketOpener: suspend () -> Boolean = {
            val supply = AppGraph.tokenSupply(this)
            val info = supply.refresh(90_000L) ?: supply.current()
            val left = info?.accessTokenExpirationMillis?.let { it - System.currentTimeMillis() }
            val ok = info != null && (left == null || left > 60_000L)
            val borrowed = borrowedTokens?.let {
                ", asks=${it.asksMade} answered=${it.asksAnswered} seq=${it.lastSeenSequence}"
            } ?: ""
            SessionTrace.record(
                SessionTrace.Area.SOCKET,
                "TOKEN renewal for the floor socket: ${if (ok) "ok" else "FAILED"}, " +
                    "left=${left?.let { "${it / 1000}" } ?: "unknown"}s" + borrowed,
            )
            ok
        }
        val tokenSource: suspend () -> String? = {
            val source = handshakeTokens ?: HandshakeTokenSource(AppGraph.tokenSupply(this)).also { handshakeTokens = it }
            val handshakeToken = source.tokenForReopen()
            SessionTrace.record(SessionTrace.Area.SOCKET, source.traceLine(handshakeToken))
            handshakeToken?.accessToken
        }
        val client = FloorSocketClient(socketOpener, tokenSource)
        floorSocket = client
        watchNetwork()
        floorJob = scope.launch { observeFloor(client, target) }
        client.connect(target.groupId)
        // A running direct call shares the audio, so its mode is applied alongside the group's.
        if (callSession != null) applyModes(target)
        scope.launch {
            lifeLog.record(LifeEventKind.SESSION_JOINED)
            _state.update { reduce(it, SessionCommand.JoinSucceeded(target)) }
            // JoinSucceeded is applied only after the join has been written to the life log.
            publish()
        }
    }

    private suspend fun observeFloor(client: FloorSocketClient, target: SessionTarget) {
        // The failed-attempt count lives for this target's socket, so each join starts from the
        // first backoff step.
        client.events.collect(FloorEventCollector(Ref.IntRef(), this, target, client))
    }

    /** Applies a floor state from the socket: the view, the audio modes, the trace and the alert. */
    internal fun applyFloorState(floorState: FloorSocketMessage.FloorState, target: SessionTarget) {
        _state.update { reduce(
            it,
            SessionCommand.FloorChanged(
                FloorView(
                    currentSpeaker = floorState.currentSpeaker,
                    queue = floorState.queue,
                    emergency = floorState.emergency,
                ),
            ),
        ) }
        applyModes(target, floorState.currentSpeaker)
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "floor state: speaker=${floorState.currentSpeaker?.userId ?: "(none)"} queue=${floorState.queue.size} " +
                "-> mode set on pipeline=${pipeline != null} | emergency=${floorState.emergency?.let { "${if (it.live) "LIVE" else "cancelled"} by=${it.declaredBy} for=${it.durationSeconds ?: "unknown"}s"} ?: "(none)"}",
        )
        maybeAlert(floorState.currentSpeaker?.userId, target)
    }

    /**
     * Decides the group and call audio modes from the floor speaker and the call.
     * The foreground type is widened before the microphone opens and narrowed only
     * after it has closed.
     */
    private fun applyModes(
        target: SessionTarget? = _state.value.targetOrNull(),
        speaker: FloorSpeaker? = _state.value.floorOrNull()?.currentSpeaker,
    ) {
        // Without a group target, the call identity decides the mode.
        val modes = duplexAwareMode(
            speaker,
            target?.userId ?: callsUserId,
            callSession?.call,
            false,
        )
        // The microphone counts as live while the group transmits or while any call mode is set.
        val live = modes.group == GroupAudioMode.Transmitting || modes.call != null
        // The foreground is widened to the microphone type before the pipeline may open the
        // microphone, and narrowed only after setMode has closed it, so the microphone is never
        // open under a type that lacks it.
        if (live) refreshForegroundType(mic = true)
        pipeline?.setMode(modes.group)
        callSession?.applyCallMode(modes.call)
        if (!live) refreshForegroundType(mic = false)
    }

    /** Whether a speaker change raises the alert is decided by [alertDecision]. */
    private fun maybeAlert(speakerId: String?, target: SessionTarget) {
        val decision = alertDecision(
            AlertContext(
                speakerId,
                lastSpeakerId,
                target.userId,
                target.groupId,
                screenSaysForeground,
                watchedGroupId,
                lastAlertAtMillis,
                System.currentTimeMillis(),
            ),
        )
        SessionTrace.record(
            SessionTrace.Area.ALERT,
            "speaker=${speakerId ?: "(none)"} previous=${lastSpeakerId ?: "(none)"} " +
                "foreground=$screenSaysForeground watching=${watchedGroupId ?: "(none)"} -> $decision",
        )
        // The previous speaker is updated whether or not the alert fires, so the next decision
        // compares against the speaker actually heard last.
        lastSpeakerId = speakerId
        if (!decision.shouldAlert()) return
        // The debounce clock starts when the alert is decided.
        lastAlertAtMillis = System.currentTimeMillis()
        scope.launch { alert.fire(speakerId ?: "", groupTitle) }
    }

    private fun requestFloor() {
        val target = _state.value.targetOrNull() ?: return
        // A live direct call takes precedence over the floor.
        if (callSession?.call?.state == DirectCallState.ACTIVE) {
            SessionTrace.record(SessionTrace.Area.SESSION, "floor request ignored: a direct call is live")
            return
        }
        scope.launch {
            runCatching { AppGraph.floorRepository(this@PttSessionService).requestFloor(target.groupId) }
                .onFailure { Log.w(TAG, "floor request failed", it) }
        }
    }

    private fun stopTransmittingNow() {
        val target = _state.value.targetOrNull() ?: return
        // Setting the mode as if nobody held the floor closes the microphone locally. The server
        // is not told, so the floor stays held until releaseFloor.
        pipeline?.setMode(groupAudioMode(null, target.userId))
        SessionTrace.record(SessionTrace.Area.SESSION, "microphone closed on release of the hold")
    }

    private fun releaseFloor() {
        val target = _state.value.targetOrNull() ?: return
        // The send path closes before the network is asked anything.
        pipeline?.setMode(groupAudioMode(null, target.userId))
        SessionTrace.record(SessionTrace.Area.SESSION, "release: microphone closed locally before the REST call")
        scope.launch {
            runCatching { AppGraph.floorRepository(this@PttSessionService).releaseFloor(target.groupId) }
                .onFailure { Log.w(TAG, "floor release failed", it) }
        }
    }

    private fun leave() {
        scope.launch { lifeLog.record(LifeEventKind.SESSION_LEFT) }
        _state.update { reduce(it, SessionCommand.Leave) }
        teardownSession()
        stopIfIdle()
    }

    /**
     * The server is authoritative for the session lifetime: when it says the
     * session is gone we stop locally too, tearing down the floor socket, the
     * pipeline, the ticks and the direct calls. The wake lock is released by
     * teardownSession.
     */
    private fun sessionExpired(reason: String) {
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "session expired ($reason): tearing down - unregistering, stopping keepalives, releasing the microphone. " +
                expiryEvidence(),
        )
        scope.launch { lifeLog.record(LifeEventKind.SESSION_LEFT) }
        _state.update { reduce(it, SessionCommand.Leave) }
        SessionNotifications.postSessionExpired(this)
        teardownSession()
        stopCalls()
        stopIfIdle()
    }

    /** What the registration diagnostics knew when the session ended. */
    private fun expiryEvidence(): String {
        val d = _diagnostics.value
        return "registration attempted=${d.registration.attempted} " +
            "ok=${d.registration.succeeded} lastFailure=${d.registration.failure ?: "(none)"}"
    }

    /** Releases whatever currently holds the session resources. Safe to call when none are held. */
    private fun teardownSession() {
        // Traced only when something was actually held.
        if (pipeline != null || floorSocket != null)
            SessionTrace.record(
                SessionTrace.Area.SESSION,
                "tearing down: pipeline=${pipeline != null} socket=${floorSocket != null}",
            )
        // The collectors are cancelled before the socket closes, so nothing the socket emits while
        // closing is reduced into the state.
        floorJob?.cancel(); floorJob = null
        statusJob?.cancel(); statusJob = null
        diagnosticsJob?.cancel(); diagnosticsJob = null
        if (!probing) stopTicking()
        stopWatchingNetwork()
        floorSocket?.close(); floorSocket = null
        handshakeTokens = null
        lastSpeakerId = null
        // Both alert fields are cleared so the next session's first speaker is judged without
        // history.
        lastAlertAtMillis = null
        pipeline?.dispose(); pipeline = null
        // With no group session, the call alone decides the mode.
        if (callSession != null) applyModes(target = null, speaker = null)
        if (!probing) releaseWakeLock()
    }

    /** Reconnects the floor socket as soon as a network comes back while a reconnect is pending. */
    private fun watchNetwork() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // This runs on a ConnectivityManager thread, which is why the flag it reads is
            // volatile.
            override fun onAvailable(network: Network) {
                val target = _state.value.targetOrNull() ?: return
                SessionTrace.record(SessionTrace.Area.POWER, "network available (a reconnect was waiting: $awaitingReconnect)")
                // Only a pending reconnect acts: the floor collector sets the flag while it waits to
                // retry and clears it once the wait ends.
                if (!awaitingReconnect) return
                Log.i(TAG, "network back - reconnecting the floor socket at once")
                floorSocket?.connect(target.groupId)
            }
        }
        // The field is set only once registration succeeded, so a failed registration leaves it
        // null and the next watchNetwork tries again.
        runCatching {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }
    }

    private fun stopWatchingNetwork() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, so a second call is a no-op even if the first
        // unregister threw.
        networkCallback = null
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
    }

    /** The type the foreground currently runs under; zero while no foreground is held. */
    private var foregroundType = 0

    private fun goForeground(mic: Boolean): Boolean {
        val notification = SessionNotifications.sessionNotification(
            this, groupTitle, getString(R.string.ptt_notification_joining),
        )
        val recordAudio = hasRecordAudioPermission(this)
        val type = foregroundServiceType(recordAudio, mic)
        val outcome = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // The same id is used by refreshForegroundType and updateNotification, so
                // their notifications replace this one.
                startForeground(SessionNotifications.SESSION_NOTIFICATION_ID, notification, type)
            else
                startForeground(SessionNotifications.SESSION_NOTIFICATION_ID, notification)
        }
        val outcomeText = outcome.fold(
            onSuccess = { "ok" },
            onFailure = { "${it::class.simpleName}: ${it.message}" },
        )
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "startForeground type=$type recordAudio=$recordAudio -> $outcomeText",
        )
        outcome.onFailure { error ->
            Log.w(TAG, "the platform refused the foreground start", error)
            // A zero type keeps refreshForegroundType a no-op until a foreground succeeds.
            foregroundType = 0
            return false
        }
        foregroundType = type
        return true
    }

    /** Re-declares the foreground type when the microphone use changes. No-op without a foreground. */
    private fun refreshForegroundType(mic: Boolean) {
        // Zero means no foreground is held. Before Q the type cannot be passed to startForeground,
        // so there is nothing to re-declare.
        if (foregroundType == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val type = foregroundServiceType(hasRecordAudioPermission(this), mic)
        if (type == foregroundType) return
        val notification = SessionNotifications.sessionNotification(
            this, groupTitle, getString(R.string.ptt_notification_joining),
        )
        val outcome = runCatching {
            startForeground(SessionNotifications.SESSION_NOTIFICATION_ID, notification, type)
        }
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "foreground type $foregroundType -> $type (mic in use: $mic) " +
                outcome.fold(onSuccess = { "ok" }, onFailure = { "REFUSED ${it::class.simpleName}: ${it.message}" }),
        )
        // The stored type changes only when the platform accepted the new one, so after a refusal
        // the next mode change tries again.
        if (outcome.isSuccess) foregroundType = type
    }

    internal fun publish() {
        updateNotification()
        broadcastSnapshot()
    }

    private fun updateNotification() {
        // A probe or a call keeps the notification as much as a session does.
        if (!_state.value.needsForeground() && !probing && callSession == null) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        runCatching { nm.notify(SessionNotifications.SESSION_NOTIFICATION_ID, SessionNotifications.sessionNotification(this, groupTitle, stateLine())) }
    }

    /** The one snapshot, from whichever truth the state carries. */
    private fun currentSnapshot(): AudioSnapshot = audioSnapshotOf(
        _state.value,
        _audioStatus.value,
        _diagnostics.value,
        AudioEngineConfig.summary,
        vintage,
        callSession?.call,
        callSession?.notice ?: "",
        callSession?.echo ?: "",
        callsUserId.orEmpty(),
    )

    // Publishes come from several threads; RemoteCallbackList allows one broadcast at a time.
    @Synchronized
    private fun broadcastSnapshot() {
        val encoded = runCatching { currentSnapshot().encode() }.getOrNull() ?: return
        // beginBroadcast must be paired with finishBroadcast, hence the finally. The snapshot is
        // encoded once for every listener.
        val alive = runCatching { listeners.beginBroadcast() }.getOrDefault(0)
        try {
            for (i in 0 until alive) {
                // One failing listener is counted and skipped and does not stop the rest.
                runCatching { listeners.getBroadcastItem(i).onSnapshot(encoded) }
                    .onSuccess { snapshotsPushed++ }
                    .onFailure { snapshotsFailed++ }
            }
        } finally {
            runCatching { listeners.finishBroadcast() }
        }
    }

    /** One push — for a listener that has just registered. */
    private fun pushSnapshot(listener: IAudioSessionListener) {
        runCatching { listener.onSnapshot(currentSnapshot().encode()) }
    }

    private fun stateLine(): String {
        // The probe line takes precedence over every session state.
        if (probing) return getString(R.string.ptt_probe_running)
        when (val state = _state.value) {
            is SessionState.Active -> when (val link = state.link) {
                is FloorLink.Retrying -> return getString(
                    R.string.ptt_notification_reconnecting,
                    link.attempt,
                    (link.nextDelayMillis / 1000).toInt(),
                )
                is FloorLink.GivenUp -> return getString(
                    R.string.ptt_notification_link_lost,
                    getString(linkGiveUpMessage(link.reason)),
                )
                // With a connected link, the line falls through to the audio status.
                FloorLink.Connected -> {}
            }
            else -> {}
        }
        return when (val status = _audioStatus.value) {
            is PttAudioStatus.Receiving -> getString(R.string.ptt_notification_receiving, status.speakerId)
            is PttAudioStatus.Transmitting -> getString(R.string.ptt_notification_transmitting)
            PttAudioStatus.Joining -> getString(R.string.ptt_notification_joining)
            is PttAudioStatus.Failed -> getString(R.string.ptt_notification_problem)
            PttAudioStatus.Idle -> getString(R.string.ptt_notification_listening)
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock != null) { SessionTrace.record(SessionTrace.Area.POWER, "wake lock already held"); return }
        val pm = getSystemService(PowerManager::class.java) ?: return
        wakeLock = runCatching {
            // Without reference counting, one release frees the lock however often it was
            // acquired. No timeout is given, so it stays held until releaseWakeLock. If creation
            // throws, the field stays null and the next call tries again.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                .apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        SessionTrace.record(SessionTrace.Area.POWER, "wake lock acquired=${wakeLock?.isHeld == true} | ignoring battery optimisations=${BackgroundReadiness.isIgnoringBatteryOptimizations(this)}")
    }

    private fun releaseWakeLock() {
        // Releasing a lock that is not held would throw, hence the isHeld check.
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        wakeLock = null
    }

    private fun startTicking() {
        // A probe and a session share one tick loop, so a second start is a no-op.
        if (tickJob?.isActive == true) return
        // The first gap is measured from arming. elapsedRealtime keeps counting through deep
        // sleep, so deferred wakeups show up as longer gaps.
        lastTickAtMillis = SystemClock.elapsedRealtime()
        // Exact alarms wake the process through Doze; the coroutine delay below is the fallback.
        SessionWakeups.register { recordTick(TickMechanism.EXACT_ALARM) }
        val alarm = SessionAlarm.arm(this, SessionAlarmReceiver.SESSION_TICK_INTERVAL_MILLIS)
        SessionTrace.record(
            SessionTrace.Area.POWER,
            "session tick armed: exact alarms are " + when (alarm) {
                TickMechanism.EXACT_ALARM -> "AVAILABLE - Doze-proof wakeups every 15s"
                else -> "REFUSED or unavailable - falling back to delay(), which Doze defers"
            },
        )
        tickJob = scope.launch {
            while (isActive) {
                // For example, a tick deferred by Doze from 60 s to 300 s is recorded with
                // gapMillis=300000.
                delay(60_000L)
                recordTick(TickMechanism.COROUTINE)
            }
        }
    }

    /** One wakeup. The gap is measured from the previous one, whichever mechanism fired it. */
    private fun recordTick(mechanism: TickMechanism) {
        val tickNow = SystemClock.elapsedRealtime()
        // Zero means no tick has been seen yet, so the first gap is reported as 0 rather than as
        // the whole uptime.
        val gapMillis = if (lastTickAtMillis != 0L) tickNow - lastTickAtMillis else 0L
        lastTickAtMillis = tickNow
        tickJournal.onTick(mechanism, gapMillis, tickNow).forEach {
            SessionTrace.record(SessionTrace.Area.POWER, it)
        }
        scope.launch { lifeLog.record(LifeEventKind.TICK) }
    }

    private fun stopTicking() {
        tickJob?.cancel(); tickJob = null
        SessionWakeups.unregister()
        SessionAlarm.cancel(this)
        tickJournal.summaryNow(SystemClock.elapsedRealtime())?.let {
            SessionTrace.record(SessionTrace.Area.POWER, "$it (session stopping)")
        }
        // A new journal means the next session's counts start empty.
        tickJournal = TickJournal(60_000L)
    }

    /* ── Direct calls ─────────────────────────────────────────────── */

    /**
     * Starts the direct-call machine for this identity. When calls may not run, the
     * service is stopped again if nothing else holds it.
     */
    private fun startCalls(userId: String?) {
        if (!callsShouldRun(false, userId)) {
            SessionTrace.record(SessionTrace.Area.SESSION, "direct calls NOT started: flag off or no identity")
            if (_state.value is SessionState.Idle && !probing && callSession == null) goForeground(mic = false)
            stopIfIdle()
            return
        }
        // The same identity already running is a no-op.
        if (callSession != null && callsUserId == userId) return
        // A different identity replaces the running machine.
        if (callSession != null) stopCalls()

        // Its own foreground when nothing else holds the service.
        if (_state.value is SessionState.Idle && !probing) {
            groupTitle = getString(R.string.call_notification_title)
            if (!goForeground(mic = false)) { stopIfIdle(); return }
        }

        callsUserId = userId
        callSession = DirectCallSession(
            this,
            scope,
            userId!!,
            { applyModes(); publish() },
            { peer -> alert.fire(peer, groupTitle) },
        ).also { it.start() }
        val callAudio = getSystemService(AudioManager::class.java)
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "direct calls started for $userId (group joined: ${_state.value.targetOrNull() != null}) | " + audioStateLine(callAudio),
        )
        publish()
    }

    private fun stopCalls() {
        val ending = callSession ?: return
        // The fields are cleared before stop, so applyModes sees no call and gives the pipeline
        // its group mode.
        callSession = null
        callsUserId = null
        ending.stop()
        // Hands the pipeline back to the floor's group mode.
        applyModes()
        SessionTrace.record(SessionTrace.Area.SESSION, "direct calls stopped")
        publish()
        stopIfIdle()
    }

    /** Leaves the foreground and stops the service once no session, probe or call needs it. */
    private fun stopIfIdle() {
        if (!_state.value.needsForeground() && !probing && callSession == null) {
            // Resetting the type keeps later refreshForegroundType calls from re-posting a
            // foreground that was just left.
            foregroundType = 0
            @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    companion object {
        private const val TAG = "MinotiaSession"
        private const val WAKE_LOCK_TAG = "minotia:session"

        const val ACTION_JOIN_GROUP = "com.minotia.android.action.JOIN_GROUP"
        const val ACTION_LEAVE_GROUP = "com.minotia.android.action.LEAVE_GROUP"
        /** Server-declared end of session. */
        const val ACTION_SESSION_EXPIRED = "com.minotia.android.action.SESSION_EXPIRED"
        const val ACTION_START_SURVIVAL_PROBE = "com.minotia.android.action.START_SURVIVAL_PROBE"
        const val ACTION_START_CALLS = "com.minotia.android.action.START_CALLS"
        const val ACTION_STOP_SURVIVAL_PROBE = "com.minotia.android.action.STOP_SURVIVAL_PROBE"
        const val EXTRA_GROUP_ID = "groupId"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_GROUP_TITLE = "groupTitle"
        const val EXTRA_EXPIRY_REASON = "expiryReason"

        /** Always the isolated implementation. See [IsolatedPttSessionService]. */
        fun serviceClass(): Class<*> = IsolatedPttSessionService::class.java

        /** Ask the session service to end because the server expired it. */
        fun endSessionForExpiry(context: Context, reason: String) {
            val intent = Intent(context, serviceClass())
                .setAction(ACTION_SESSION_EXPIRED)
                .putExtra(EXTRA_EXPIRY_REASON, reason)
            // A background start can throw IllegalStateException. It is swallowed here because
            // expiry is best effort.
            runCatching { context.startService(intent) }
        }

        /** Ask the service to join a group. Returns false when the platform refused the start. */
        fun join(context: Context, groupId: String, userId: String, groupTitle: String): Boolean {
            val intent = Intent(context, serviceClass())
                .setAction(ACTION_JOIN_GROUP)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_GROUP_TITLE, groupTitle)
            // startForegroundService is used because the service calls startForeground on this
            // action. A refused start is reported as false instead of thrown.
            return runCatching { context.startForegroundService(intent) }.fold(
                onFailure = {
                    SessionTrace.record(SessionTrace.Area.SESSION,
                        "startForegroundService REFUSED for $groupId: ${it::class.simpleName}: ${it.message}")
                    Log.w(TAG, "the platform refused to start the session service", it)
                    false
                },
                onSuccess = { true },
            )
        }

        /** Ask the session to run its bare survival probe (no signalling, no audio). */
        fun startSurvivalProbe(context: Context) {
            val intent = Intent(context, serviceClass())
                .setAction(ACTION_START_SURVIVAL_PROBE)
            // startForegroundService: same reason as join() — it promotes to foreground.
            context.startForegroundService(intent)
        }

        /** Stop the survival probe and let the service wind down. */
        fun stopSurvivalProbe(context: Context) {
            val intent = Intent(context, serviceClass())
                .setAction(ACTION_STOP_SURVIVAL_PROBE)
            context.startService(intent)
        }

        /** Ask the service to start the direct-call machine. Returns whether the start was accepted. */
        fun startCalls(context: Context, userId: String): Boolean {
            val intent = Intent(context, serviceClass())
                .setAction(ACTION_START_CALLS)
                .putExtra(EXTRA_USER_ID, userId)
            return runCatching { context.startForegroundService(intent) }.fold(
                onFailure = {
                    SessionTrace.record(SessionTrace.Area.SESSION, "START_CALLS refused: ${it::class.simpleName}: ${it.message}")
                    false
                },
                onSuccess = { true },
            )
        }

        fun leave(context: Context) {
            val intent = Intent(context, serviceClass()).setAction(ACTION_LEAVE_GROUP)
            context.startService(intent)
        }
    }
}
