/*
 * Holds at most one one-to-one call and changes it from two sides: user actions (place, accept,
 * decline, end) that call the repository, and call-socket messages that reduceDirectCall folds
 * into the held call. Every change goes through update, which stores the call, starts or stops the
 * renewal loop and notifies the owner through onChanged. When the owner passes a duplex mode to
 * applyCallMode, the session joins an audio pipeline for audio-only calls and puts the device into
 * communication mode with a chosen route; disposeCallPipeline reverses both. start opens the
 * socket and begins listening, and stop cancels the jobs, closes the socket and tears call audio
 * down.
 */
package com.minotia.android.service

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.minotia.android.data.AppGraph
import com.minotia.android.data.audio.NativeApm
import com.minotia.android.data.audio.PttAudioPipeline
import com.minotia.android.data.audio.callAudioModeWanted
import com.minotia.android.data.audio.callRouteFor
import com.minotia.android.data.model.CallActionOutcome
import com.minotia.android.data.model.CallLiveness
import com.minotia.android.data.model.CallSocketMessage
import com.minotia.android.data.model.DirectCall
import com.minotia.android.data.model.DirectCallRenewal
import com.minotia.android.data.model.DirectCallState
import com.minotia.android.data.model.GroupAudioMode
import com.minotia.android.data.model.reduceDirectCall
import com.minotia.android.data.network.CallSocketClient
import com.minotia.android.data.network.HandshakeTokenSource
import com.minotia.android.data.repository.CallRepository
import com.minotia.android.data.repository.PlaceCallOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The one-to-one call state owner: exactly one [DirectCall] at a time, the call socket, the
 * session keepalive renewal, and the call pipeline's full-duplex mode.
 */
internal class DirectCallSession(
    private val context: Context,
    private val scope: CoroutineScope,
    private val userId: String,
    private val onChanged: () -> Unit,
    private val onIncoming: suspend (caller: String) -> Unit,
    private val repository: CallRepository = AppGraph.callRepository(context)
) {
    @Volatile
    var call: DirectCall? = null
        private set

    /** Last notice code (`caller_busy`, `unreachable`, ...) for the screen. */
    @Volatile
    var notice: String = ""
        private set

    /**
     * Set by start and cleared by stop; observe gets the client as a parameter, so its reconnects
     * use the same client.
     */
    private var socket: CallSocketClient? = null
    private var socketJob: Job? = null
    private var renewJob: Job? = null
    /**
     * Created on the first handshake token request and reused for every later reopen.
     */
    private var handshakeTokens: HandshakeTokenSource? = null

    /**
     * Pending drop after the socket goes down while a call is held. A message arriving on
     * the socket cancels it.
     */
    private var socketGraceJob: Job? = null

    /** Live pipeline for the establishing (and live) call, joined on the call id. */
    private var callPipeline: PttAudioPipeline? = null
    /**
     * Call id the current pipeline was joined on; when the held call has another id, applyCallMode
     * disposes the pipeline and builds a new one.
     */
    private var callPipelineId: String? = null

    /** On-device echo canceller for the call path. */
    private var callProcessor: NativeApm? = null
    /**
     * Periodic echo report loop; it also ends by itself once callProcessor is null.
     */
    private var echoReportJob: Job? = null

    /** Human-readable echo-path health for the in-call screen. */
    var echo: String = ""
        private set

    /** Whether this session switched the audio mode to IN_COMMUNICATION. */
    private var callAudioActive = false

    /**
     * Additions and removals both go to routeChanged, which acts only while the call is ACTIVE.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = routeChanged()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = routeChanged()
    }

    fun start() {
        // renewToken asks for tokens with at least 90 seconds of life and falls back to the
        // current tokens when that yields null; it passes when the expiry is unknown or more than
        // 60 seconds away, so 75000 ms left passes and 45000 ms fails.
        val client = CallSocketClient(
            renewToken = {
                val provider = AppGraph.tokenSupply(context)
                val tokens = provider.refresh(minimumLifeMillis = 90_000)
                    ?: provider.current()
                val ttl = tokens?.accessTokenExpirationMillis?.minus(System.currentTimeMillis())
                // An unknown expiry counts as valid; only a near expiry fails the check.
                tokens != null && (ttl == null || ttl > 60_000)
            },
            tokenForHandshake = {
                (handshakeTokens ?: HandshakeTokenSource(AppGraph.tokenSupply(context)).also {
                    handshakeTokens = it
                }).tokenForReopen()?.accessToken
            }
        )
        // Stored before connect so that stop can close it.
        socket = client
        // Output devices plugged/unplugged mid-call re-route the active call.
        runCatching {
            context.getSystemService(AudioManager::class.java)
                ?.registerAudioDeviceCallback(deviceCallback, null)
        }
        // observe handles every reconnect itself, so start calls connect only this once.
        socketJob = scope.launch { observe(client) }
        client.connect()
        trace("call socket opening")
    }

    /**
     * The server end is sent without waiting, then everything is released locally; call is cleared
     * last, so the audio trace written during disposeCallPipeline still shows the call's state.
     */
    fun stop() {
        // Stopping with a call held ends it server-side.
        call?.let { current -> scope.launch { repository.end(current.callId) } }
        runCatching {
            context.getSystemService(AudioManager::class.java)
                ?.unregisterAudioDeviceCallback(deviceCallback)
        }
        socketJob?.cancel()
        socketJob = null
        renewJob?.cancel()
        renewJob = null
        socketGraceJob?.cancel()
        socketGraceJob = null
        socket?.close()
        socket = null
        disposeCallPipeline()
        // Assigned directly rather than through update, so onChanged is not called here.
        call = null
    }

    /**
     * A held call in any state turns a new place into a caller_busy notice without reaching the
     * server.
     */
    fun place(peerId: String, video: Boolean = false) {
        if (call != null) {
            setNotice("caller_busy")
            return
        }
        scope.launch {
            when (val outcome = repository.place(peerId, video)) {
                is PlaceCallOutcome.Ringing -> {
                    // Clears any earlier notice; update then notifies the screen.
                    notice = ""
                    update(outcome.call)
                }
                is PlaceCallOutcome.NotPlaced -> setNotice(noticeFor(outcome.outcome))
            }
        }
    }

    /**
     * Only a RINGING call addressed to this user can be accepted; the call is captured before the
     * request so the result can be matched to it afterwards.
     */
    fun accept() {
        val current = call ?: return
        if (current.state != DirectCallState.RINGING || !current.isIncomingFor(userId)) return
        scope.launch {
            when (val outcome = repository.accept(current.callId)) {
                CallActionOutcome.Done -> {
                    // The optimistic ACTIVE flip only applies to the call that was accepted.
                    if (call?.callId == current.callId) {
                        // answeredAt is in epoch seconds as a Double.
                        update(current.copy(state = DirectCallState.ACTIVE, answeredAt = System.currentTimeMillis() / 1000.0))
                    }
                }
                // The server no longer knows the call, so it is cleared locally, but only if it is
                // still the held one.
                CallActionOutcome.CallGone -> dropIf(current.callId)
                else -> setNotice(noticeFor(outcome))
            }
        }
    }

    /**
     * Same guard as accept; the call is cleared locally before the decline request finishes.
     */
    fun decline() {
        val current = call ?: return
        if (current.state != DirectCallState.RINGING || !current.isIncomingFor(userId)) return
        endOnServer(current) { callId -> repository.decline(callId) }
    }

    fun end() {
        val current = call ?: return
        endOnServer(current) { callId -> repository.end(callId) }
    }

    /**
     * Because the local drop comes first, the server's outcome is only traced; a failed request
     * leaves the call cleared anyway.
     */
    private fun endOnServer(
        current: DirectCall,
        action: suspend (callId: String) -> CallActionOutcome
    ) {
        // Clear the call locally right away, then tell the server.
        dropIf(current.callId)
        scope.launch {
            val outcome = action(current.callId)
            trace("end/decline ${current.callId} -> $outcome")
        }
    }

    /**
     * Applies the duplex audio mode to the current call: the joined pipeline (audio calls
     * only) and the communication route. Tears the call audio down when none is wanted.
     */
    fun applyCallMode(mode: GroupAudioMode.Duplex?) {
        // Snapshot so the checks and pipeline setup all see one call even if a socket message
        // replaces it meanwhile.
        val current = call
        // A null mode, no call, or a call that callAudioModeWanted rejects all lead to full
        // teardown, including the return to normal audio mode.
        if (mode == null || current == null || !callAudioModeWanted(false, current)) {
            disposeCallPipeline()
            return
        }
        // A pipeline joined for an earlier call is disposed before a new one is considered.
        if (callPipelineId != null && callPipelineId != current.callId) disposeCallPipeline()
        // Video calls get no pipeline here but still enter communication audio below.
        val pipeline = if (current.video) {
            null
        } else {
            // Reuses the pipeline when it belongs to this call; otherwise builds one with the echo
            // canceller, stores it, joins it and starts the echo report, which reads callProcessor
            // set just before.
            callPipeline ?: PttAudioPipeline(
                context = context.applicationContext,
                groupId = current.callId,
                userId = userId,
                mediaRepository = AppGraph.mediaRepository(context),
                floorRepository = AppGraph.floorRepository(context),
                kmsRepository = AppGraph.kmsRepository(context),
                callAudio = true,
                captureProcessor = NativeApm.createOrNull().also { callProcessor = it }
            ).also {
                callPipeline = it
                callPipelineId = current.callId
                trace("call pipeline created for ${current.callId}")
                it.join()
                // If createOrNull returned null, callProcessor is null and the report loop exits
                // on its first pass, so echo stays empty.
                startEchoReport()
            }
        }
        // Route after the pipeline exists.
        enterCallAudio()
        pipeline?.setMode(mode)
    }

    /** MODE_IN_COMMUNICATION plus the communication route picked for the available devices. */
    private fun enterCallAudio() {
        // The mode is switched once per stretch of call audio, guarded by callAudioActive, but the
        // route is chosen again on every call so a device change can move it.
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        runCatching {
            if (!callAudioActive) {
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                callAudioActive = true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audio.availableCommunicationDevices
                // callRouteFor picks a device type from those available; the first device of that
                // type is the target, and setCommunicationDevice is skipped if it is already
                // current.
                val target = callRouteFor(devices.map { it.type }).let { wanted ->
                    devices.firstOrNull { it.type == wanted }
                }
                if (target != null && audio.communicationDevice?.id != target.id) {
                    val accepted = audio.setCommunicationDevice(target)
                    trace("call audio: mode=IN_COMMUNICATION route=${target.type} ok=$accepted")
                }
            } else {
                // Before Android 12 the only routing used here is speakerphone, turned on only
                // when callRouteFor picks the built-in speaker from the output devices.
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = callRouteFor(
                    audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
                ) == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
        }.onFailure {
            // Any exception from the mode or route change is caught and traced, so applyCallMode
            // still goes on to setMode.
            trace("call audio: could not enter call mode: ${it.message}")
        }
    }

    /** Restores the normal audio mode and default routing. */
    private fun exitCallAudio() {
        // Undoes only what enterCallAudio did; the flag is cleared first so a repeated call or a
        // failure below does not restore twice.
        if (!callAudioActive) return
        callAudioActive = false
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        // Verify the mode restore: a restore that did not stick leaves a stuck communication route.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
            // The mode is read back after setting it; if it still differs, it is set once more,
            // and the final state is traced.
            audio.mode = AudioManager.MODE_NORMAL
            if (audio.mode != AudioManager.MODE_NORMAL) {
                trace("call audio: RESTORE NOT HONOURED - mode still ${audio.mode}, setting NORMAL again")
                audio.mode = AudioManager.MODE_NORMAL
            }
            trace("call audio: restored, ${audioStateLine(audio)}")
        }.onFailure {
            trace("call audio: RESTORE FAILED: ${it.javaClass.simpleName}: ${it.message}")
        }
    }

    /** One-line audio state for traces. */
    private fun audioStateLine(audio: AudioManager): String {
        // communicationDevice exists only from Android 12, so older versions report n/a.
        val comm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.communicationDevice?.type?.toString() ?: "none"
        } else {
            "n/a"
        }
        return "mode=${audio.mode} comm=$comm callAudioActive=$callAudioActive " +
            "call=${call?.state?.wire ?: "none"}"
    }

    /** Output devices changed - re-route the live call so a hot-plugged headset catches it. */
    private fun routeChanged() {
        // The owner is notified rather than routing here; another applyCallMode call runs
        // enterCallAudio's route choice again with the new devices.
        if (call?.state == DirectCallState.ACTIVE) {
            trace("output devices changed, re-routing the call")
            onChanged()
        }
    }

    /**
     * Fields are cleared before dispose, the echo report is cancelled before the processor is
     * closed, and the audio mode is restored last; with nothing set up, exitCallAudio returns
     * early.
     */
    private fun disposeCallPipeline() {
        val pipeline = callPipeline
        callPipeline = null
        callPipelineId = null
        pipeline?.dispose()
        echoReportJob?.cancel()
        echoReportJob = null
        // One echo canceller summary at hang-up.
        callProcessor?.let {
            trace("aec3 at hang-up: ${it.summary()}")
            it.close()
        }
        callProcessor = null
        echo = ""
        exitCallAudio()
        trace("audio state after call teardown: ${context.getSystemService(AudioManager::class.java)?.let { audioStateLine(it) }}")
        if (pipeline != null) trace("call pipeline disposed")
    }

    /**
     * failures counts consecutive Down events and resets on any message; that count sets the
     * reconnect backoff.
     */
    private suspend fun observe(client: CallSocketClient) {
        var failures = 0
        client.events.collect { event ->
            when (event) {
                is CallSocketClient.Event.Message -> {
                    failures = 0
                    // A socket that delivers anything is reachable again - no pending drop survives.
                    socketGraceJob?.cancel()
                    socketGraceJob = null
                    val before = call
                    val after = reduceDirectCall(before, event.message, userId)
                    // update runs only when the reducer returned a different call, so a message
                    // that changes nothing neither notifies nor touches renewal.
                    if (after != before) update(after)
                    // onIncoming fires once per new incoming call: only for an Incoming message
                    // that leaves a RINGING call addressed to this user whose id differs from the
                    // call held before.
                    if (event.message is CallSocketMessage.Incoming &&
                        after != null && after.state == DirectCallState.RINGING &&
                        after.isIncomingFor(userId) && before?.callId != after.callId
                    ) {
                        onIncoming(after.caller)
                    }
                }
                is CallSocketClient.Event.Down -> {
                    failures += 1
                    // Start the drop grace once per held call: re-arming on every Down
                    // would push the deadline forward forever while the socket stays down.
                    val ringing = call
                    val pending = socketGraceJob
                    // A grace is armed only while a call is held and no earlier grace is still
                    // running.
                    if (ringing != null && (pending == null || !pending.isActive)) {
                        socketGraceJob = scope.launch {
                            delay(CallLiveness.SOCKET_DOWN_GRACE_MILLIS)
                            // After the grace the same call must still be held and CallLiveness
                            // must agree to drop it; any message in the meantime cancels this job.
                            val survivor = call
                            if (
                                survivor != null &&
                                survivor.callId == ringing.callId &&
                                CallLiveness.dropsCallAfterSocketDown(survivor, CallLiveness.SOCKET_DOWN_GRACE_MILLIS)
                            ) {
                                trace("call ${survivor.callId} dropped: socket down past the grace")
                                endOnServer(survivor) { callId -> repository.end(callId) }
                            }
                        }
                    }
                    // Backoff grows with consecutive failures per ReconnectPolicy; this collector
                    // waits that long and then reconnects the same client.
                    val backoffMillis = ReconnectPolicy.delayMillis(failures)
                    trace("call socket down (${event.detail}), attempt $failures, retry in ${backoffMillis}ms")
                    delay(backoffMillis)
                    client.connect()
                }
            }
        }
    }

    /**
     * Single path for changing the call: an ACTIVE call starts renewal, which does nothing if a
     * loop is already running, anything else stops it, and the owner is notified.
     */
    private fun update(next: DirectCall?) {
        call = next
        if (next != null && next.state == DirectCallState.ACTIVE) {
            startRenewing(next.callId)
        } else {
            stopRenewing()
        }
        trace("call -> ${next?.let { "${it.state.wire} ${it.callId} ${it.caller}->${it.callee}" } ?: "(none)"}")
        onChanged()
    }

    private fun dropIf(callId: String) {
        // Keeps a late outcome for an old call id from clearing a newer call.
        if (call?.callId == callId) update(null)
    }

    private fun setNotice(reason: String) {
        notice = reason
        onChanged()
    }

    /**
     * Only one renewal loop runs; it first waits FIRST_RENEW_MILLIS and continues while the held
     * call keeps this id, so a replaced or cleared call ends it.
     */
    private fun startRenewing(callId: String) {
        if (renewJob?.isActive == true) return
        renewJob = scope.launch {
            delay(CallLiveness.FIRST_RENEW_MILLIS)
            while (call?.callId == callId) {
                val outcome = repository.renew(callId)
                trace("renew $callId -> $outcome")
                val retry = DirectCallRenewal.nextDelayMillis(outcome)
                // A null delay means no further renewal; dropIf goes through update, whose
                // stopRenewing cancels this job, and break leaves the loop.
                if (retry == null) {
                    // No further renewal: drop the call locally.
                    dropIf(callId)
                    break
                }
                // Wait as long as the renewal outcome asks before renewing again.
                delay(retry)
            }
        }
    }

    private fun stopRenewing() {
        renewJob?.cancel()
        renewJob = null
    }

    /** Live echo-path health for the call screen, refreshed every two seconds. */
    private fun startEchoReport() {
        // Cancels any earlier loop so only one writes echo.
        echoReportJob?.cancel()
        echoReportJob = scope.launch {
            var elapsedMillis = 0L
            while (true) {
                // Stops once disposeCallPipeline has cleared callProcessor.
                val processor = callProcessor ?: break
                echo = processor.uiSummary(
                    "${callPipeline?.captureEffectsLine ?: ""} " +
                        "tap=${if (callPipeline?.referenceTapInstalled == true) "on" else "OFF"} " +
                        "played=${callPipeline?.playedFrames ?: -1}"
                )
                onChanged()
                // Periodic echo canceller summary in the trace.
                if (elapsedMillis >= FIRST_ECHO_REPORT_MILLIS &&
                    elapsedMillis % ECHO_REPORT_INTERVAL_MILLIS < ECHO_SCREEN_INTERVAL_MILLIS
                ) {
                    trace("aec3 while running: ${processor.summary()}")
                }
                delay(ECHO_SCREEN_INTERVAL_MILLIS)
                elapsedMillis += ECHO_SCREEN_INTERVAL_MILLIS
            }
        }
    }

    private fun trace(line: String) {
        SessionTrace.record(SessionTrace.Area.SESSION, "direct call: $line")
    }

    companion object {
        const val FIRST_ECHO_REPORT_MILLIS = 5_000L
        const val ECHO_REPORT_INTERVAL_MILLIS = 30_000L
        const val ECHO_SCREEN_INTERVAL_MILLIS = 2_000L

        /** Maps a mutation outcome onto the machine code the call screen renders. */
        fun noticeFor(outcome: CallActionOutcome): String = when (outcome) {
            // Done yields an empty notice; Refused uses its code when present, otherwise refused_
            // plus the status, so a Refused with a null code and status 403 gives refused_403.
            CallActionOutcome.Done -> ""
            CallActionOutcome.CallGone -> "not_in_call"
            is CallActionOutcome.Refused -> outcome.code ?: "refused_${outcome.httpStatus}"
            is CallActionOutcome.Transient -> "unreachable"
        }
    }
}
