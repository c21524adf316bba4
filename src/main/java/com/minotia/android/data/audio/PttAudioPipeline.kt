package com.minotia.android.data.audio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.minotia.android.R
import com.minotia.android.data.AppConfig
import com.minotia.android.data.config.ActiveServer
import com.minotia.android.data.crypto.GmkStore
import com.minotia.android.data.model.GroupAudioMode
import com.minotia.android.data.model.HeartbeatOutcome
import com.minotia.android.data.model.MediaRegistration
import com.minotia.android.data.model.MediaRegistrationResult
import com.minotia.android.data.model.floorHeartbeatApplies
import com.minotia.android.data.model.heartbeatIntervalMillis
import com.minotia.android.data.network.AntiReplayCounter
import com.minotia.android.data.network.ClientHostRegistry
import com.minotia.android.data.network.KEEPALIVE_INTERVAL_MILLIS_NOT_YET_MEASURED
import com.minotia.android.data.network.KeepaliveClient
import com.minotia.android.data.network.LocalAddressResolver
import com.minotia.android.data.network.MediaSocket
import com.minotia.android.data.network.RtpAudioSender
import com.minotia.android.data.network.SESSION_POLL_INTERVAL_MILLIS
import com.minotia.android.data.network.SecureMediaSocket
import com.minotia.android.data.network.SecureRtpAudioSender
import com.minotia.android.data.network.SessionReports
import com.minotia.android.data.network.UdpMediaSocket
import com.minotia.android.data.network.readSessionReports
import com.minotia.android.data.network.relayGoneSilent
import com.minotia.android.data.network.resolveRelayEndpoint
import com.minotia.android.data.repository.FloorRepository
import com.minotia.android.data.repository.KmsRepository
import com.minotia.android.data.repository.MediaRepository
import com.minotia.android.diagnostics.LoopbackStore
import com.minotia.android.service.BackgroundReadiness
import com.minotia.android.service.SessionTrace
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Transmit + receive for one group.
 *
 * * **Receive** runs from [join] on; inbound audio is played while the
 *   mode is [GroupAudioMode.Listening].
 * * **Transmit** follows the mode handed to [setMode]: capture starts
 *   when it becomes [GroupAudioMode.Transmitting] and stops when it no
 *   longer is.
 *
 * Lifecycle: [join] registers the media endpoint, opens playout and
 * begins consuming the media socket. [setMode] switches between
 * transmitting, listening and idle. [leave] stops both directions and
 * unregisters. While transmitting, a floor heartbeat keeps the floor.
 */
class PttAudioPipeline(
    context: Context,
    private val groupId: String,
    private val userId: String,
    private val mediaRepository: MediaRepository,
    private val floorRepository: FloorRepository,
    internal val socket: MediaSocket = UdpMediaSocket(),
    private val kmsRepository: KmsRepository? = null,
    /**
     * Whether this pipeline carries call audio rather than group PTT
     * audio; picks the playout usage and the capture route.
     */
    private val callAudio: Boolean = false,
    /**
     * Optional capture processor (echo canceller): fed every captured
     * frame and, through [ReferenceTapSink], the playout reference.
     */
    private val captureProcessor: AudioProcessor? = null,
) {
    /** Application context, so nothing here holds on to an Activity. */
    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failed child (poll, heartbeat, watchdog, unregister) from cancelling
     * the others. Only dispose() cancels the scope as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Handed to the playout sink; see [NativeAudioGuard]. */
    private val nativeAudioGuard = NativeAudioGuard(appContext)

    /** Plaintext loopback taps for the ciphered-path test; absent in this build. */
    private val loopback: LoopbackRecorder? = null

    /** The wire codec of the current talkspurt, for the exported WAVs' rate. */
    private var loopbackPayloadType = AudioWireFormat.OPUS.payloadType

    /** Tallies the Opus packets of the current talkspurt for diagnostics. */
    private val encoderMode = OpusModeCensus()

    /** Shared by the senders and the keepalive. See [AntiReplayCounter]. */
    private val antiReplay = AntiReplayCounter()

    private val _status = MutableStateFlow<PttAudioStatus>(PttAudioStatus.Idle)
    val status: StateFlow<PttAudioStatus> = _status.asStateFlow()

    private val _diagnostics = MutableStateFlow(
        TransmitDiagnostics(
            relayHost = AppConfig.MEDIA_RELAY_HOST,
            relayPort = AppConfig.MEDIA_RELAY_UDP_PORT,
            groupId = groupId,
            userId = userId,
        ),
    )

    /** Everything needed to diagnose the path, in one readout. */
    val diagnostics: StateFlow<TransmitDiagnostics> = _diagnostics.asStateFlow()

    /** Frames the receiver has played, or `-1` when there is no receiver. */
    val playedFrames: Int
        get() = receiver?.stats?.playedFrames ?: -1

    /** The capture effects line of the latest talkspurt. */
    var captureEffectsLine: String = ""
        private set

    /** Picks the bitrate rung for the next talkspurt from receiver reports. */
    private val bitrate = AdaptiveBitrateController()

    private var joinState: JoinState = JoinState.NotJoined
    private var mode: GroupAudioMode = GroupAudioMode.Idle
    private var transmitState: TransmitState = TransmitState.Off
    private var receiveState: GroupAudioReceiver.ReceiveState = GroupAudioReceiver.ReceiveState.Silent
    private val keys = GmkStore()

    private var joinJob: Job? = null
    private var receiveJob: Job? = null
    private var transmitJob: Job? = null
    private var heartbeatJob: Job? = null
    private var receiveStatsJob: Job? = null

    private var receiver: GroupAudioReceiver? = null

    /** The decrypting socket wrapper; null on the clear path. Read for
     *  the secure receive counters. */
    private var secureSocket: SecureMediaSocket? = null

    /** Sends the running talkspurt, plain or secure. */
    private var sender: TalkspurtSender? = null

    private var sessionPollJob: Job? = null
    /** Paces the re-registrations made by the receive watchdog. */
    private val reregisterBackoff = RelayReregisterBackoff()
    private var keepAliveJob: Job? = null

    /** The endpoint the service last accepted, held so a refresh can
     *  repeat it. */
    private var registeredEndpoint: Pair<String, Int>? = null

    /** Keeps the relay binding alive and reports reachability; see
     *  [KeepaliveClient]. */
    private var keepalive: KeepaliveClient? = null

    /** Which endpoint the running [keepalive] was started with, so a
     *  refresh that declares the SAME endpoint keeps its binding. */
    private var keepaliveEndpoint: Pair<String, Int>? = null

    /** Whether the relay has acknowledged this endpoint since the
     *  keepalive was last started. */
    var relayReachable: Boolean = false
        private set

    /** Silence since the relay last acknowledged, as last read by the
     *  receive watchdog. */
    @Volatile
    private var relaySilentForMillis: Long? = null

    /** When we last registered (elapsed realtime); drives the routine
     *  refresh. */
    private var lastRegistrationAt: Long? = null
    private var registrationRefreshes = 0

    /**
     * The bitrate rung applied to the next talkspurt's encoder. Null
     * keeps the encoder's own default.
     */
    @Volatile private var nextTalkspurtRung: BitrateRung? = null

    /** Whether the echo canceller's playout reference tap was installed at join. */
    var referenceTapInstalled = false
        private set

    private var talkspurtStartedAtMillis = 0L
    private var talkspurtsTransmitted = 0
    @Volatile private var latestReports: SessionReports? = null
    @Volatile private var lastPollFailure: String? = null

    /** Whether we registered on this join. */
    private var registered = false

    private fun startKeepalive(registration: MediaRegistration, endpoint: Pair<String, Int>?) {
        val running = keepalive
        // Keep the running client only when it was started for this exact endpoint. A null
        // endpoint, or a different one, always replaces it and clears relayReachable until the new
        // client confirms.
        if (running != null && endpoint != null && endpoint == keepaliveEndpoint) {
            running.adoptRegistration(registration)
            SessionTrace.record(
                SessionTrace.Area.REGISTRATION,
                "keepalive: re-registration declared the same endpoint - binding and report window KEPT " +
                    "(reachable=$relayReachable)",
            )
            return
        }
        // Recorded before the new client starts, so the next refresh compares against this
        // endpoint.
        keepaliveEndpoint = endpoint
        keepalive?.stop()
        relayReachable = false
        val client = KeepaliveClient(
            groupId,
            userId,
            socket,
            antiReplay,
            { reachable: Boolean ->
                relayReachable = reachable
                SessionTrace.record(
                    SessionTrace.Area.REGISTRATION,
                    "relay reachability: " +
                        if (reachable) {
                            "CONFIRMED - address adopted after a verified ACK"
                        } else {
                            "cleared by re-registration, re-earning it"
                        },
                )
                render()
            },
            receiveStats = { receiver?.stats },
        )
        keepalive = client
        client.start(scope, registration)
    }

    private fun resolveServerTarget() {
        val target = ActiveServer.refreshFrom(appContext)
        SessionTrace.record(SessionTrace.Area.SESSION, "session server target: ${target.summary}")
    }

    /**
     * Joins: register the media endpoint, open receive playout and
     * start taking inbound audio. Does nothing while already joining or
     * joined. Failures are reported through [status], never thrown.
     */
    fun join() {
        // Every join adopts the server the operator chose now, before
        // any request is sent.
        resolveServerTarget()
        // The server target above is refreshed even when this call returns here without joining.
        if (joinJob?.isActive == true || joinState == JoinState.Joined) return
        // performJoin runs on the IO scope. Its failures end up in joinState and surface through
        // status.
        joinJob = scope.launch { performJoin() }
    }

    /** Leaves: stop both directions and return to [PttAudioStatus.Idle]. */
    fun leave() {
        // A join still finishing on the IO thread checks this under the same lock before it
        // installs anything.
        synchronized(this) { joinJob?.cancel() }
        // Stopping transmit before the rest ends the talkspurt and judges it while the receiver
        // and keepalive are still in place.
        val talkspurtJob = transmitJob
        stopTransmitting()
        stopReceiveStatsTicker()
        keepAliveJob?.cancel()
        keepAliveJob = null
        registeredEndpoint = null
        keepaliveEndpoint = null
        lastRegistrationAt = null
        receiveJob?.cancel()
        receiveJob = null
        joinJob?.cancel()
        joinJob = null
        receiver?.close()
        receiver = null
        keepalive?.stop()
        keepalive = null
        secureSocket = null
        relayReachable = false
        // Captured before clearing, so the cleanup below knows whether
        // there is a registration to remove.
        val registered = this.registered
        // The flag is cleared now, but the launched cleanup uses the local copy taken just above.
        // A second leave() therefore finds nothing to unregister.
        this.registered = false
        val releasedSender = sender
        sender = null
        // Keys die with the session; a fresh join re-provisions. The sender and keys are released
        // once the capture loop has ended its talkspurt; keys that a join begun since has
        // installed stay.
        scope.launch(start = CoroutineStart.ATOMIC) {
            withContext(NonCancellable) {
                talkspurtJob?.join()
                releasedSender?.release()
                if (joinJob == null) keys.release()
            }
        }
        // Best-effort: remove the server registration so the relay stops
        // reporting this client unreachable. ATOMIC: dispose() cancels the scope right after, and a
        // coroutine cancelled before it starts would never run.
        scope.launch(start = CoroutineStart.ATOMIC) { if (registered) unregisterQuietly() }
        // Reset to Idle, so a later join does not start transmitting or listening from the mode
        // that was held before leaving.
        mode = GroupAudioMode.Idle
        joinState = JoinState.NotJoined
        transmitState = TransmitState.Off
        receiveState = GroupAudioReceiver.ReceiveState.Silent
        render()
    }

    // MARK: Transport

    /**
     * Tells the pipeline who holds the floor: it transmits while [mode]
     * is [GroupAudioMode.Transmitting] and plays inbound audio while it
     * is [GroupAudioMode.Listening]. Safe to call before [join]
     * completes: the mode is held and applied once we have joined.
     */
    fun setMode(newMode: GroupAudioMode) {
        // A repeated mode is ignored, so calling this twice never restarts capture or the stats
        // ticker.
        if (mode == newMode) return
        mode = newMode
        when (newMode) {
            GroupAudioMode.Transmitting -> {
                // Playout pauses while we transmit.
                receiver?.setListening(false)
                stopReceiveStatsTicker()
                startTransmitting()
            }
            is GroupAudioMode.Listening -> {
                // Capture stops before playout resumes.
                stopTransmitting()
                receiver?.setListening(true)
                startReceiveStatsTicker()
                // Entering Listening reports a talkspurt start to the keepalive. Idle and Duplex
                // report its end.
                keepalive?.onTalkspurtStarted()
            }
            GroupAudioMode.Idle -> {
                stopTransmitting()
                receiver?.setListening(false)
                stopReceiveStatsTicker()
                keepalive?.onTalkspurtEnded()
            }
            is GroupAudioMode.Duplex -> {
                // No duplex branch starts either direction, because duplexAudioLive() returns
                // false.
                stopTransmitting()
                receiver?.setListening(false)
                stopReceiveStatsTicker()
                keepalive?.onTalkspurtEnded()
            }
        }
        render()
    }

    /**
     * Saves the recorded loopback audio to a file and returns a summary,
     * or the reason nothing was saved.
     */
    suspend fun saveLoopbackRecording(): String {
        val recorder = loopback
            ?: return "loopback recording is off in this build"
        if (!recorder.hasAudio) {
            return "nothing recorded yet — hold PTT, speak, release, then save"
        }
        return runCatching {
            LoopbackStore.save(appContext, recorder, loopbackPayloadType).summary
        }.getOrElse { "could not write the recording: ${it.message ?: it::class.simpleName}" }
    }

    /** Stops everything and cancels the pipeline's own scope. */
    fun dispose() {
        // leave() runs first because it launches its unregister on this scope, and the scope is
        // cancelled right after.
        leave()
        scope.cancel()
    }

    // MARK: Join

    private suspend fun performJoin() {
        joinState = JoinState.Joining
        render()

        val localMediaPort = socket.open()
        // Without a local port nothing can be registered, so the join ends before any request is
        // made.
        if (localMediaPort == null) {
            joinState = JoinState.Failed(uiText(R.string.audio_error_socket_failed))
            render()
            return
        }

        _diagnostics.value = _diagnostics.value.copy(
            localPort = localMediaPort,
        )
        // Resolve the address the service can send downlink to; the
        // loopback fallback is only right on the emulator.
        val addressSelection = LocalAddressResolver.resolve(
            appContext,
            AppConfig.MEDIA_RELAY_HOST,
            AppConfig.MEDIA_RELAY_UDP_PORT,
        )
        _diagnostics.value = _diagnostics.value.copy(
            addressSelection = addressSelection,
        )
        // With no resolved address the service is given the loopback address, which only an
        // emulator can be reached on.
        val reachableAddress = addressSelection.address ?: LOOPBACK_FALLBACK_IP
        recordRegistration {
            it.copy(
                attempted = true,
                listenIp = reachableAddress,
                listenPort = localMediaPort,
                codec = REGISTERED_CODEC,
            )
        }

        val result = try {
            mediaRepository.register(
                groupId = groupId,
                listenIp = reachableAddress,
                listenPort = localMediaPort,
                codec = REGISTERED_CODEC,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            recordRegistration {
                it.copy(succeeded = false, failure = e.message ?: e.javaClass.simpleName)
            }
            joinState = JoinState.Failed(uiText(R.string.audio_error_register_failed))
            render()
            return
        }
        val reg = when (result) {
            is MediaRegistrationResult.Registered -> result.registration
            is MediaRegistrationResult.Rejected -> {
                recordRegistration { it.copy(succeeded = false, failure = REJECTED_BY_SERVICE) }
                joinState = JoinState.Failed(result.message)
                render()
                return
            }
        }
        // This is set only once the service has accepted. From here on, every failure exit still
        // leaves a registration that leave() will remove.
        registered = true
        // Stored as (address, port). Refreshes and reregisterNow() repeat exactly this pair.
        registeredEndpoint = reachableAddress to localMediaPort
        noteRegistrationSucceeded()
        noteRelayEndpoint(reg.relayHost)
        recordRegistration {
            it.copy(
                succeeded = true,
                relayPort = reg.relayPort,
                keyBytes = reg.mediaKey.size,
                failure = null,
            )
        }

        // The clear path by default; replaced below when the group is
        // encrypted and its key has been installed.
        val plainSender = RtpAudioSender(
            groupId = groupId,
            userId = userId,
            socket = socket,
            antiReplay = antiReplay,
        )
        // The clear-path sender is built before the KMS check. It stays in use when there is no
        // KMS client or the group is not encrypted.
        plainSender.useRegistration(reg)
        sender = PlainTalkspurtSender(plainSender)

        var activeSocket: MediaSocket = socket
        val kms = kmsRepository
        if (kms == null) {
            recordKms {
                it.copy(
                    skipped = KmsRecord.NO_CLIENT,
                )
            }
        } else {
            recordKms { it.copy(asked = true, groupIdDialled = groupId) }
            val isEncrypted = try {
                kms.isEncrypted(groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordKms {
                    it.copy(
                        baseUrl = lastKmsAddressUsed(),
                        refusal = e.message,
                        cause = describeCause(e),
                    )
                }
                joinState = JoinState.Failed(uiText(R.string.audio_error_register_failed))
                render()
                return
            }
            recordKms {
                it.copy(baseUrl = lastKmsAddressUsed(), encrypted = isEncrypted)
            }
            // In this branch both the sender and the receive socket are swapped, so transmit and
            // receive share the same key store.
            if (isEncrypted) {
                // Provision must precede the key fetch: the client needs
                // its key material before it can unwrap the group key.
                try {
                    val material = kms.provision()
                    val groupKey = kms.fetchGroupKey(groupId)
                    keys.install(
                        groupKey,
                        userId,
                        material.identity,
                        material.rsk,
                        material.kmsPublicKey,
                        material.kmsIdentity,
                        material.kpak,
                        material.params,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    recordKms {
                        it.copy(
                            refusal = e.message,
                            cause = describeCause(e),
                        )
                    }
                    joinState = JoinState.Failed(uiText(R.string.audio_error_register_failed))
                    render()
                    return
                }
                recordKms { it.copy(keyInstalled = true) }

                // A secure sender that encrypts with the installed group
                // key; the plain one is dropped unused.
                val secureSender = SecureRtpAudioSender(
                    groupId = groupId,
                    userId = userId,
                    socket = socket,
                    keys = keys,
                    antiReplay = antiReplay,
                )
                secureSender.useRegistration(reg)
                sender = SecureTalkspurtSender(secureSender)
                val secure = SecureMediaSocket(
                    inner = socket,
                    keys = keys,
                    // The current speaker, when listening.
                    currentSpeaker = { (mode as? GroupAudioMode.Listening)?.speakerId },
                )
                activeSocket = secure
                secureSocket = secure
            }
        }

        // Started only after the sender is chosen and before the receiver exists. Inbound
        // datagrams reach it through onKeepalive.
        startKeepalive(reg, registeredEndpoint)

        var playoutSink: AudioSink = createPlayoutSink(
            appContext,
            nativeAudioGuard,
            usage = playoutUsage(callAudio),
            directCall = callAudio,
        )
        // The echo canceller's far-end reference: what is played out is
        // also handed to the capture processor. See [ReferenceTapSink].
        val processor = captureProcessor
        if (processor != null) {
            // The tap wraps the real sink, so the processor receives exactly what is handed to
            // playout.
            playoutSink = ReferenceTapSink(playoutSink, processor)
            referenceTapInstalled = true
        }
        val rx = GroupAudioReceiver(
            socket = activeSocket,
            playback = playoutSink,
            onKeepalive = { data -> keepalive?.onKeepaliveDatagram(data) },
            onStatus = {
                receiveState = it
                render()
            },
        )
        val joinContext = currentCoroutineContext()
        synchronized(this) {
            if (!joinContext.isActive) {
                rx.close()
                return
            }
            receiver = rx
            // Joined must be set before the next two lines, because startTransmitting() returns early
            // unless joinState is Joined.
            joinState = JoinState.Joined
            // Applies whatever mode setMode recorded while the join was in progress.
            rx.setListening(mode is GroupAudioMode.Listening || duplexAudioLive())
            if (mode == GroupAudioMode.Transmitting || duplexAudioLive()) startTransmitting()
            render()
            // The receive loop runs for the whole join and is cancelled only by leave().
            receiveJob = scope.launch { runActiveReceiver(rx) }
            // The receive watchdog runs from join, not from the first press.
            startKeepAlive()
        }
    }

    /**
     * The receive watchdog. Every 12 s it reads how long the relay has
     * been silent; once it has gone silent it re-registers, paced by
     * [reregisterBackoff]. Otherwise it refreshes the registration when
     * [RegistrationRefresh] says one is due.
     */
    private fun startKeepAlive() {
        // Only one watchdog runs per join. leave() cancels and clears it, so the next join starts
        // a fresh one with a reset backoff.
        if (keepAliveJob?.isActive == true) return
        reregisterBackoff.reset()
        keepAliveJob = scope.launch {
            while (isActive) {
                // Checks every 12 s against a 15 s silence limit. The first check comes 12 s after
                // join.
                delay(12_000L)
                val client = keepalive
                // Null when no keepalive client exists. That null is what relayGoneSilent() is
                // given.
                val silent = client?.silentForMillis()
                relaySilentForMillis = silent
                if (relayGoneSilent(silent, KEEPALIVE_INTERVAL_MILLIS_NOT_YET_MEASURED)) {
                    val now = SystemClock.elapsedRealtime()
                    // When the backoff refuses an attempt, this pass does nothing. The continue
                    // below still skips the routine refresh.
                    if (reregisterBackoff.mayAttempt(now)) {
                        SessionTrace.record(
                            SessionTrace.Area.REGISTRATION,
                            "relay has not ACKed for ${(silent ?: 0L) / 1000}s " +
                                "(over 3 " +
                                "intervals) - re-registering; transmit health is " +
                                "RELAY_NOT_ACKNOWLEDGING until it answers. " +
                                reregisterBackoff.summary(now),
                        )
                        val failure = reregisterNow()
                        // The backoff is told the outcome of the attempt. Its returned delay is
                        // used only in the failure trace.
                        val nextDelayMs = reregisterBackoff.onAttempt(failure == null, SystemClock.elapsedRealtime())
                        if (failure != null) {
                            SessionTrace.record(
                                SessionTrace.Area.REGISTRATION,
                                "re-register failed ($failure); next attempt in " +
                                    "${nextDelayMs / 1000}s (${reregisterBackoff.consecutiveFailures} " +
                                    "consecutive). A session that has ENDED will never recover here - " +
                                    "SessionEndedReceiver is what stops it.",
                            )
                        }
                    }
                    // While the relay is silent, the age-based refresh is skipped even when no
                    // re-registration was attempted.
                    continue
                }
                // Routine renewal, by the registration's age.
                val last = lastRegistrationAt ?: continue
                val age = SystemClock.elapsedRealtime() - last
                // Passes whether we are transmitting, so RegistrationRefresh can use a different
                // rule mid-talkspurt.
                when (RegistrationRefresh.action(age, transmitting = mode == GroupAudioMode.Transmitting)) {
                    RefreshAction.WAIT -> Unit
                    RefreshAction.REFRESH -> refreshRegistration(age, urgent = false)
                    RefreshAction.REFRESH_WHILE_TRANSMITTING -> refreshRegistration(age, urgent = true)
                }
            }
        }
    }

    /**
     * Re-registers the current endpoint now.
     *
     * null on success; otherwise a reason, so the diagnostics line can
     * say *why*.
     */
    suspend fun reregisterNow(): String? {
        // The same message is returned after leave(), which clears registeredEndpoint.
        if (registeredEndpoint == null) return "not registered yet"
        val before = registrationRefreshes
        refreshRegistration(ageMs = 0, urgent = true)
        // Success is detected by the refresh counter, which only an accepted registration
        // increments. A thrown error and a rejection both end up as "the relay did not answer".
        return if (registrationRefreshes > before) null else "the relay did not answer"
    }

    private suspend fun refreshRegistration(ageMs: Long, urgent: Boolean) {
        // A refresh racing with leave() finds no endpoint and does nothing.
        val endpoint = registeredEndpoint ?: return
        val started = SystemClock.elapsedRealtime()
        val result = try {
            mediaRepository.register(
                groupId = groupId,
                listenIp = endpoint.first,
                listenPort = endpoint.second,
                codec = REGISTERED_CODEC,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            recordRegistration { it.copy(failure = e.message ?: e.javaClass.simpleName) }
            return
        }
        when (result) {
            is MediaRegistrationResult.Registered -> {
                // Shares lastRoundTripMillis with the floor heartbeat. Whichever measured last
                // feeds the latency budget.
                lastRoundTripMillis = (SystemClock.elapsedRealtime() - started).toInt()
                // The running sender adopts the new registration in place, so a talkspurt in
                // progress continues.
                sender?.useRegistration(result.registration)
                // The endpoint is unchanged, so startKeepalive() keeps the existing binding rather
                // than restarting it.
                startKeepalive(result.registration, endpoint)
                registrationRefreshes++
                // Whether battery optimisation exempts us, at every refresh.
                SessionTrace.record(
                    SessionTrace.Area.POWER,
                    "at re-registration #$registrationRefreshes: " +
                        "ignoring battery optimisations=" +
                        BackgroundReadiness.isIgnoringBatteryOptimizations(appContext),
                )
                noteRegistrationSucceeded()
                noteRelayEndpoint(result.registration.relayHost)
                recordRegistration {
                    it.copy(
                        succeeded = true,
                        relayPort = result.registration.relayPort,
                        keyBytes = result.registration.mediaKey.size,
                        failure = null,
                    )
                }
            }
            is MediaRegistrationResult.Rejected -> {
                // A rejection leaves lastRegistrationAt untouched, so the watchdog will find the
                // refresh still due on its next pass.
                recordRegistration { it.copy(failure = REJECTED_BY_SERVICE) }
            }
        }
    }

    private fun noteRegistrationSucceeded() {
        // Diagnostics age restarts at 0 here. recordRegistration() recomputes it from this
        // timestamp.
        lastRegistrationAt = SystemClock.elapsedRealtime()
        _diagnostics.value = _diagnostics.value.copy(
            registrationRefreshes = registrationRefreshes,
            registrationAgeMs = 0L,
        )
    }

    private fun startTransmitting() {
        // A second call while a talkspurt runs is ignored.
        if (transmitJob?.isActive == true) return
        // Before join completes this returns quietly. performJoin() starts transmit later if the
        // mode is still Transmitting.
        if (joinState != JoinState.Joined) return
        // The poll starts before the capture job, so the talkspurt is counted and timed even if
        // capture then fails.
        startSessionPoll()
        transmitJob = scope.launch { transmit() }
    }

    private fun stopTransmitting() {
        transmitJob?.cancel()
        transmitJob = null
        stopHeartbeat()
        stopSessionPollAndJudge()
        // A Failed state survives the stop, so status keeps showing why transmit ended instead of
        // falling back to Idle.
        if (transmitState !is TransmitState.Failed) transmitState = TransmitState.Off
    }

    // MARK: Live bitrate

    /**
     * Polls the session every 7.5 s while we transmit. Errors are
     * remembered rather than thrown: a failed poll must never interrupt
     * the talkspurt, and the reason has to reach the decision line.
     */
    private fun startSessionPoll() {
        sessionPollJob?.cancel()
        latestReports = null
        lastPollFailure = null
        // A non-zero start time marks a talkspurt that still awaits judgement.
        // stopSessionPollAndJudge() resets it to 0.
        talkspurtStartedAtMillis = SystemClock.elapsedRealtime()
        talkspurtsTransmitted++
        sessionPollJob = scope.launch {
            while (isActive) {
                try {
                    // Reports are attributed to this user.
                    latestReports = readSessionReports(mediaRepository.session(groupId), userId)
                    lastPollFailure = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastPollFailure = "${e.javaClass.simpleName}: ${e.message ?: "no message"}"
                }
                // The first poll runs at once. Later polls come 7.5 s apart, so a 5 s talkspurt
                // gets a single poll.
                delay(SESSION_POLL_INTERVAL_MILLIS)
            }
        }
    }

    /**
     * Stops the poll and judges the talkspurt that just ended, once:
     * the latest receiver reports go to [bitrate], the chosen rung is
     * applied to the next talkspurt in ACT mode, and the outcome is
     * traced either way.
     */
    private fun stopSessionPollAndJudge() {
        sessionPollJob?.cancel()
        sessionPollJob = null
        // Only the first stop after a start judges. Later stops (Idle after Listening, leave after
        // Idle) return here.
        if (talkspurtStartedAtMillis == 0L) return
        val spokenMillis = SystemClock.elapsedRealtime() - talkspurtStartedAtMillis
        talkspurtStartedAtMillis = 0L
        val reports = latestReports
        if (reports == null || !reports.available) {
            val why = when {
                // A stale failure cannot mask a success, because each successful poll clears
                // lastPollFailure.
                reports == null && lastPollFailure != null -> "every poll failed: $lastPollFailure"
                reports == null -> "no poll completed inside the talkspurt"
                else -> "the relay declined to answer: ${reports.unavailableReason}"
            }
            // The mode is read at judgement time, so switching between ACT and OBSERVE affects the
            // next talkspurt that ends.
            val mode = AdaptiveBitrateModeStore.read(appContext)
            SessionTrace.record(
                SessionTrace.Area.AUDIO,
                "bitrate[$mode]: talkspurt #$talkspurtsTransmitted spoken, NO DECISION - $why",
            )
            return
        }
        val now = SystemClock.elapsedRealtime()
        val decision = bitrate.onTalkspurtEnded(
            reports = reports.fresh.map {
                ReceiverReport(it.memberId, it.networkLossPercent, it.deviceLossPercent, it.ageSeconds, it.windowSeconds)
            },
            reachableMembersWithoutReport = reports.aliveWithoutReport,
            durationMillis = spokenMillis,
            agedReports = reports.aged.map {
                ReceiverReport(it.memberId, it.networkLossPercent, it.deviceLossPercent, it.ageSeconds, it.windowSeconds)
            },
            nowMillis = now,
        )
        val mode = AdaptiveBitrateModeStore.read(appContext)
        val decisionApplies = mode == AdaptiveBitrateMode.ACT
        // Integer division. A 24_000 bps rung shows as 24 kbps.
        val kbps = decision.rung.bitsPerSecond / 1_000
        val worst = decision.worstMemberId ?: "none"
        val loss = decision.worstNetworkLossPercent ?: "-"
        val fresh = reports.fresh.size
        // Only ACT changes the rung for the next talkspurt, and only when the rung differs.
        // OBSERVE records what it would have done.
        if (decisionApplies && decision.rung != nextTalkspurtRung) {
            val previous = nextTalkspurtRung?.let { "${it.bitsPerSecond / 1_000} kbps" } ?: "encoder default"
            nextTalkspurtRung = decision.rung
            SessionTrace.record(
                SessionTrace.Area.AUDIO,
                "bitrate: APPLIED $kbps kbps (${decision.reason}) " +
                    "worst=$worst $loss% net, reports=$fresh, from=$previous, " +
                    "takes effect on the NEXT press",
            )
        }
        val outcome = if (decisionApplies) "" else " - OBSERVE, encoder unchanged"
        SessionTrace.record(
            SessionTrace.Area.AUDIO,
            "bitrate[$mode]: talkspurt #$talkspurtsTransmitted spoken / " +
                "#${decision.talkspurtIndex} judged, ${spokenMillis}ms, would be $kbps kbps " +
                "(${decision.reason}), worst=$worst $loss% net, reports=$fresh " +
                "alive-silent=${reports.aliveWithoutReport} " +
                "rx-only-silent=${reports.receiveOnlySilent} " +
                "stale=${reports.staleDiscarded} aged=${reports.aged.size}, " +
                "${bitrate.cleanRunSummary(now)}, " +
                sampleSummary(reports) + outcome,
        )
    }

    /**
     * The report windows the judgement was made from, so a line can be
     * read as a whole sample.
     */
    private fun sampleSummary(reports: SessionReports): String {
        val measured = (reports.fresh + reports.aged).map { it.windowSeconds }
        // Neither fresh nor aged reports were present, so there are no windows to list.
        if (measured.isEmpty()) return "windows=none (no report to size)"
        return "windows=${measured.sorted().joinToString("/")}s " +
            "(min 2s to step down, " +
            "small-sample-refusals=${bitrate.sampleTooSmallToStepDown})"
    }

    // MARK: Transmit

    private suspend fun transmit() {
        coroutineScope {
            // With no sender (join not finished, or after leave) there is nothing to transmit.
            val talkspurt = sender ?: return@coroutineScope
            val frameBytes = bytesPerFrame()
            // Call audio captures on the call route; group PTT does not.
            val capture = AudioCapture(appContext, CAPTURE_SAMPLE_RATE_HZ, frameBytes, !callAudio, callAudio)

            when (val started = capture.start()) {
                is AudioCapture.Result.Failed -> {
                    transmitState = TransmitState.Failed(started.reason)
                    render()
                    return@coroutineScope
                }
                AudioCapture.Result.Started -> Unit
            }
            captureBufferMillis = capture.bufferMillis
            captureEffectsLine = capture.effects.line
            // The rung chosen after the previous talkspurt; without one
            // the encoder keeps its own default.
            val rung = nextTalkspurtRung
            val selection = if (rung == null) {
                createAudioEncoder(frameDurationMillis = FRAME_DURATION_MILLIS)
            } else {
                createAudioEncoder(bitRate = rung.bitsPerSecond, frameDurationMillis = FRAME_DURATION_MILLIS)
            }
            val encoder = selection.encoder
            // Expected loss is set only on the native Opus encoder and only when a rung was
            // chosen.
            rung?.let { (encoder as? NativeOpusEncoder)?.setExpectedLossPercent(it.expectedLossPercent) }
            // The sender learns the wire format before the first packet is sent.
            talkspurt.beginTalkspurt(encoder.wireFormat)
            loopback?.reset()
            encoderMode.reset()
            // Matches the codec the talkspurt transmits, so the exported
            // file plays at the right rate.
            loopbackPayloadType = encoder.wireFormat.payloadType

            val startedAtMillis = System.currentTimeMillis()

            var running = true
            var lastPublishedAt = 0L
            // Counters are local to this talkspurt and start from zero on every press.
            var framesCaptured = 0L
            var framesEncoded = 0L
            var payloadBytes = 0L
            var framesSentAccepted = 0L
            var captureEnded = false
            val sendFailures = SendFailureBurst()

            // Counters are published as they grow, throttled unless forced.
            fun publishCounters(force: Boolean) {
                val nowMillis = System.currentTimeMillis()
                // Unforced publishes are at most one per 250 ms. At 20 ms frames that is about one
                // in twelve frames.
                if (!force && nowMillis - lastPublishedAt < DIAGNOSTICS_PUBLISH_INTERVAL_MS) {
                    return
                }
                lastPublishedAt = nowMillis
                val current = _diagnostics.value
                val counters = TransmitCounters(
                    capturedFrames = framesCaptured,
                    encodedFrames = framesEncoded,
                    encodedBytes = payloadBytes,
                    packetsSent = framesSentAccepted,
                    sendFailures = talkspurt.droppedFrames,
                    sendBurstFired = sendFailures.isBurst,
                    worstSendFailureRun = sendFailures.worstRun,
                    unsignedFrames = talkspurt.unsignedFrames,
                    capturing = running && !captureEnded,
                    captureEndedEarly = captureEnded,
                    elapsedMillis = nowMillis - startedAtMillis,
                )
                // Carry the receive half across, so this write does not
                // reset what the receive side published.
                val priorReceive = receiver?.stats ?: _diagnostics.value.receive
                val effects = capture.effects
                val budget = latencyBudget()
                val encoderSummary = encoderMode.getSummary()
                val keepaliveLine = keepalive?.let { "${it.summary} | ${it.reportSummary}" } ?: "not started"
                _diagnostics.value = current.copy(
                    relayReachability = keepaliveLine,
                    encoderMode = encoderSummary,
                    encoderVendorParameters = encoder.vendorParameters,
                    counters = counters,
                    receive = priorReceive,
                    captureEffects = effects,
                    latency = budget,
                )
                render()
            }

            // Every exit path below goes through finally: cancellation from stopTransmitting(),
            // capture loss, send burst or encoder failure.
            try {
                // Live is set before the first publish, so the status shows transmitting from the
                // first frame.
                transmitState = TransmitState.Live(
                    wireFormat = encoder.wireFormat,
                    // Present only when Opus was wanted and is not in use.
                    opusUnavailableReason = selection.opusUnavailableReason,
                )
                publishCounters(force = true)
                // The heartbeat starts only once capture and the encoder are up, so a failed start
                // never holds the floor.
                startHeartbeat()

                val buffer = ByteArray(frameBytes)
                while (isActive) {
                    // False means the microphone stopped delivering. Returning ends the talkspurt
                    // through finally.
                    if (!capture.readFrame(buffer)) {
                        // The microphone stopped delivering while we were
                        // meant to be talking: report it rather than sit
                        // live and silent.
                        captureEnded = true
                        transmitState =
                            TransmitState.Failed(uiText(R.string.audio_error_capture_stopped))
                        publishCounters(force = true)
                        return@coroutineScope
                    }
                    framesCaptured++

                    // Before the loopback tap and the encoder, so both see
                    // what is transmitted.
                    captureProcessor?.processCapture(buffer)

                    loopback?.recordCaptured(buffer)
                    val encodeStarted = SystemClock.elapsedRealtime()
                    // One frame can yield zero or more packets. Each packet is counted and sent on
                    // its own.
                    val packets = encoder.encode(buffer)
                    // Feeds the per-frame average in latencyBudget(). For example, 300 ms over 150
                    // frames gives 2 ms.
                    encodeMillisTotal += SystemClock.elapsedRealtime() - encodeStarted
                    encodeFrames++

                    for (packet in packets) {
                        framesEncoded++
                        payloadBytes += packet.size
                        loopback?.recordEncoded(packet)
                        if (encoder.wireFormat == AudioWireFormat.OPUS) encoderMode.record(packet)
                        val sent = talkspurt.send(packet)
                        if (sent) {
                            framesSentAccepted++
                        }
                        // A sustained run of refused sends means nothing
                        // is leaving the device.
                        if (sendFailures.record(sent)) {
                            SessionTrace.record(
                                SessionTrace.Area.AUDIO,
                                "TRANSMIT STOPPED: ${sendFailures.summary} - the network refused " +
                                    "100 frames in a row (2s of audio). Nothing left this device, " +
                                    "so nothing is known about the relay.",
                            )
                            transmitState =
                                TransmitState.Failed(uiText(R.string.audio_error_network_refusing_sends))
                            publishCounters(force = true)
                            return@coroutineScope
                        }
                    }
                    publishCounters(force = false)
                    // Re-read every frame: the encoder's failure surfaces on
                    // whichever encode call hits it.
                    val failureReason = encoder.failureReason
                    if (failureReason != null) {
                        transmitState =
                            TransmitState.Failed(uiText(R.string.audio_error_encoder_stopped, failureReason))
                        publishCounters(force = true)
                        return@coroutineScope
                    }
                }
            } finally {
                // Cleared first, so the final publish shows live=false.
                running = false
                publishCounters(force = true)
                // Order of release: capture stops first so no frame reaches a released encoder,
                // and the talkspurt ends last.
                capture.stop()
                encoder.release()
                talkspurt.endTalkspurt()
            }
        }
    }

    /** Whether duplex audio runs both directions; switched off, so a
     *  duplex mode starts neither. */
    private fun duplexAudioLive(): Boolean {
        // Always false, so Duplex mode never starts capture or playout here.
        return false
    }

    // MARK: Floor heartbeat

    private fun startHeartbeat() {
        if (heartbeatJob?.isActive == true) return
        // When the mode does not call for a heartbeat, none is started and the floor is not
        // renewed from here.
        if (!floorHeartbeatApplies(mode)) return
        heartbeatJob = scope.launch {
            // The first interval comes from the default. After that, each Renewed outcome sets the
            // next one.
            var next = heartbeatIntervalMillis(null)
            while (isActive) {
                delay(next)
                // Timed on the monotonic clock; feeds the latency budget.
                val sentAt = SystemClock.elapsedRealtime()
                val outcome = floorRepository.heartbeat(groupId)
                // The round trip is measured on the monotonic clock whatever the outcome.
                lastRoundTripMillis = (SystemClock.elapsedRealtime() - sentAt).toInt()
                when (outcome) {
                    is HeartbeatOutcome.Renewed -> next = outcome.intervalMillis
                    HeartbeatOutcome.FloorLost -> {
                        // Failed is set before stopTransmitting(), which keeps a Failed state
                        // instead of resetting it to Off.
                        transmitState =
                            TransmitState.Failed(uiText(R.string.audio_error_floor_lost))
                        // This also cancels this heartbeat job. The return below exits without
                        // another delay.
                        stopTransmitting()
                        render()
                        return@launch
                    }
                    // One transient failure keeps us talking on the
                    // current grant.
                    HeartbeatOutcome.TransientFailure -> Unit
                }
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    // MARK: State rendering

    /** The capture buffer of the current talkspurt, for the latency budget. */
    @Volatile private var captureBufferMillis = 0

    /** Running totals; the budget shows their ratio. */
    private var encodeMillisTotal = 0L
    private var encodeFrames = 0L

    /** The last measured round trip to the service. */
    @Volatile private var lastRoundTripMillis = 0

    private fun latencyBudget(): LatencyBudget {
        // With no receiver, the receive terms come from an empty ReceiveDiagnostics.
        val receive = receiver?.stats ?: ReceiveDiagnostics()
        return LatencyBudget(
            captureMillis = 20,
            encodeMillis = if (encodeFrames == 0L) 0 else (encodeMillisTotal / encodeFrames).toInt(),
            captureBufferMillis = captureBufferMillis,
            networkMillis = LatencyBudget.oneWayFromRoundTrip(lastRoundTripMillis),
            jitterBufferMillis = receive.bufferLatencyMillis,
            decodeMillis = receive.decodeMillisPerFrame?.toInt() ?: 0,
            playoutMillis = receive.playoutBufferMillis,
        )
    }

    /**
     * Publishes the receive stats, and writes nothing when they have
     * not changed since the last publish.
     */
    private fun publishReceiveStats() {
        publishSecureReceiveCounters()
        val rx = receiver ?: return
        val fresh = rx.stats ?: return
        // An unchanged snapshot is not written again, so StateFlow collectors see no extra
        // emission.
        if (fresh == _diagnostics.value.receive) return
        _diagnostics.value = _diagnostics.value.copy(
            receive = fresh,
            latency = latencyBudget(),
        )
    }

    private fun publishSecureReceiveCounters() {
        val secure = secureSocket ?: return
        val fresh = SecureReceiveCounters(
            authenticationFailures = secure.authenticationFailures,
            unknownKey = secure.unknownKeyPackets,
            unkeyed = secure.unkeyedPackets,
            unattributed = secure.unattributedPackets,
            unattributedTail = secure.unattributedWithinTalkspurtTail,
            unattributedLongAfter = secure.unattributedLongAfterSpeaker,
            unattributedNotRtp = secure.unattributedNotRtpShaped,
            authTooShort = secure.authFailuresTooShort,
            authSrtp = secure.authFailuresSrtp,
        )
        // Written only when a counter changed.
        if (fresh == _diagnostics.value.secureReceive) return
        _diagnostics.value = _diagnostics.value.copy(secureReceive = fresh)
    }

    private fun startReceiveStatsTicker() {
        if (receiveStatsJob?.isActive == true) return
        receiveStatsJob = scope.launch {
            while (isActive) {
                // While listening, stats and status are republished every 250 ms.
                delay(250L)
                publishReceiveStats()
                render()
            }
        }
    }

    private fun stopReceiveStatsTicker() {
        receiveStatsJob?.cancel()
        receiveStatsJob = null
        // One last publish, so the final counters of the listen period are kept.
        publishReceiveStats()
    }

    private fun render() {
        // Every status change also refreshes the receive stats.
        publishReceiveStats()
        _status.value = when (val join = joinState) {
            JoinState.NotJoined -> PttAudioStatus.Idle
            JoinState.Joining -> PttAudioStatus.Joining
            is JoinState.Failed -> PttAudioStatus.Failed(join.reason)
            JoinState.Joined -> renderJoined()
        }
    }

    /** The status to show once joined, from the mode and the state of
     *  each direction. */
    private fun renderJoined(): PttAudioStatus = when (val current = mode) {
        is GroupAudioMode.Duplex -> {
            val transmit = transmitState
            val receive = receiveState
            when {
                // In Duplex, a transmit failure outranks a receive failure, which outranks a live
                // transmit.
                transmit is TransmitState.Failed -> PttAudioStatus.Failed(transmit.reason)
                receive is GroupAudioReceiver.ReceiveState.Failed -> PttAudioStatus.Failed(receive.reason)
                transmit is TransmitState.Live -> PttAudioStatus.Transmitting(
                    transmit.wireFormat,
                    transmit.opusUnavailableReason,
                )
                else -> PttAudioStatus.Idle
            }
        }
        GroupAudioMode.Transmitting -> when (val t = transmitState) {
            // Transmitting mode before capture is up (or before join) shows Idle, not
            // Transmitting.
            TransmitState.Off -> PttAudioStatus.Idle
            is TransmitState.Failed -> PttAudioStatus.Failed(t.reason)
            is TransmitState.Live -> PttAudioStatus.Transmitting(
                wireFormat = t.wireFormat,
                opusUnavailableReason = t.opusUnavailableReason,
            )
        }
        is GroupAudioMode.Listening -> {
            val receive = receiveState
            // A receive failure shows even while the floor is held by someone else.
            if (receive is GroupAudioReceiver.ReceiveState.Failed) {
                PttAudioStatus.Failed(receive.reason)
            } else {
                PttAudioStatus.Receiving(
                    speakerId = current.speakerId,
                    playing = receive == GroupAudioReceiver.ReceiveState.Playing,
                )
            }
        }
        GroupAudioMode.Idle -> PttAudioStatus.Idle
    }

    private fun noteRelayEndpoint(advertised: String?) {
        // The advertised relay host is used when present. Otherwise it falls back to the
        // configured host, and the source is recorded.
        val endpoint = resolveRelayEndpoint(advertised, AppConfig.MEDIA_RELAY_HOST)
        _diagnostics.value = _diagnostics.value.copy(
            relayHost = endpoint.host,
            relaySource = endpoint.source,
        )
    }

    /** Updates the KMS record in [diagnostics]; each KMS step is recorded. */
    private fun recordKms(change: (KmsRecord) -> KmsRecord) {
        _diagnostics.value = _diagnostics.value.copy(kms = change(_diagnostics.value.kms))
    }

    /**
     * The address the most recent KMS request actually dialled, read
     * from [ClientHostRegistry].
     */
    private fun lastKmsAddressUsed(): String? = ClientHostRegistry.snapshot()["kms"]

    /** The cause beneath a failure as one line, or null when there is none. */
    private fun describeCause(e: Throwable): String? {
        val cause = e.cause ?: return null
        return "${cause.javaClass.simpleName}: ${cause.message ?: "(no message)"}"
    }

    /** A throwable as a single readable line: class and message. */
    private fun describeFailure(e: Throwable?): String =
        if (e == null) "(no exception recorded)" else "${e.javaClass.simpleName}: ${e.message ?: "(no message)"}"

    private fun recordRegistration(change: (MediaRegistrationRecord) -> MediaRegistrationRecord) {
        val current = _diagnostics.value
        // The change is applied to the current record; age, relay silence and bitrate mode are
        // refreshed on every call.
        val record = change(_diagnostics.value.registration)
        val age = registrationAgeMs()
        val silent = relaySilentForMillis
        _diagnostics.value = current.copy(
            registration = record,
            registrationAgeMs = age,
            relaySilentForMillis = silent,
            adaptiveBitrateMode = AdaptiveBitrateModeStore.read(appContext),
        )
    }

    private fun registrationAgeMs(): Long? =
        lastRegistrationAt?.let { SystemClock.elapsedRealtime() - it }

    /**
     * Removes the server registration, retrying up to
     * [UNREGISTER_ATTEMPTS] times. Runs non-cancellably and never throws;
     * after the last failure it only records and logs.
     */
    internal suspend fun unregisterQuietly() {
        // Non-cancellable, so a cancelled caller does not cut the retries short.
        withContext(NonCancellable) {
            var lastFailure: Throwable? = null
            for (attempt in 1..UNREGISTER_ATTEMPTS) {
                // runCatching catches every failure, so this loop never throws.
                val result = runCatching { mediaRepository.unregister(groupId) }
                if (result.isSuccess) {
                    if (attempt > 1) {
                        SessionTrace.record(
                            SessionTrace.Area.REGISTRATION,
                            "unregistered on attempt $attempt of $UNREGISTER_ATTEMPTS",
                        )
                    }
                    return@withContext
                }
                lastFailure = result.exceptionOrNull()
                // Waits 200 ms after the first failure and 500 ms after the second. After the
                // third, getOrNull returns null and there is no wait, so at most 700 ms is spent
                // waiting.
                UNREGISTER_RETRY_DELAYS_MS.getOrNull(attempt - 1)?.let { delay(it) }
            }
            SessionTrace.record(
                SessionTrace.Area.REGISTRATION,
                "DELETE /media/register/$groupId FAILED after $UNREGISTER_ATTEMPTS attempts — the relay will " +
                    "hold this registration and may report this handset as unreachable, which would be a " +
                    "FALSE alarm: ${describeFailure(lastFailure)}",
            )
            Log.w(
                UNREGISTER_TAG,
                "unregister failed for $groupId after $UNREGISTER_ATTEMPTS attempts; " +
                    "the relay may report a false unreachable-member alarm",
                lastFailure,
            )
        }
    }

    // MARK: Errors / models

    private sealed interface JoinState {
        data object NotJoined : JoinState
        data object Joining : JoinState
        data object Joined : JoinState
        data class Failed(val reason: UiText) : JoinState
    }

    private sealed interface TransmitState {
        data object Off : TransmitState
        data class Live(
            val wireFormat: AudioWireFormat,
            val opusUnavailableReason: UiText?,
        ) : TransmitState
        data class Failed(val reason: UiText) : TransmitState
    }

    companion object {
        /** Minimum spacing of throttled diagnostics publishes. */
        const val DIAGNOSTICS_PUBLISH_INTERVAL_MS = 250L

        /**
         * The codec we register with. Always "opus": it names the
         * registered codec, not what this device can encode; see
         * [createAudioEncoder] for the fallback.
         */
        const val REGISTERED_CODEC = "opus"

        /** Fallback endpoint when no local address resolves. Not
         *  routable from a physical handset — see [LocalAddressResolver]. */
        const val LOOPBACK_FALLBACK_IP = "127.0.0.1"

        /** Recorded when the service rejects a registration. */
        const val REJECTED_BY_SERVICE =
            "the service rejected the registration"

        /** Unregister attempts on leave, with [UNREGISTER_RETRY_DELAYS_MS]
         *  between them. */
        const val UNREGISTER_ATTEMPTS = 3
        /**
         * One entry fewer than UNREGISTER_ATTEMPTS: no delay follows the last attempt.
         */
        val UNREGISTER_RETRY_DELAYS_MS: List<Long> = listOf(200L, 500L)
        private const val UNREGISTER_TAG = "MinotiaUnregister"
    }
}
