package com.minotia.android.data.network

import android.util.Log
import com.minotia.android.data.audio.ReceiveDiagnostics
import com.minotia.android.data.model.MediaRegistration
import com.minotia.android.service.SessionTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Renews the registrar binding over the media link and confirms path
 * reachability from the signed ACK.
 *
 * Sends 0x01, or 0x81 with a [ReceiverReportBlock] when [ReceiverReportPacing]
 * offers one. Reachable turns true only after an ACK frame accepted by the
 * keepalive state. While a challenge is unverified the loop retries every
 * 250 ms instead of the regular interval, and the first verified ACK triggers
 * an immediate send.
 */
class KeepaliveClient(
    private val groupId: String,
    private val userId: String,
    private val socket: MediaSocket,
    private val antiReplay: AntiReplayCounter,
    private val onReachableChanged: (Boolean) -> Unit = {},
    private val intervalMillis: Long = KEEPALIVE_INTERVAL_MILLIS_NOT_YET_MEASURED,
    private val receiveStats: () -> ReceiveDiagnostics? = { null },
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    private var sendScope: kotlinx.coroutines.CoroutineScope? = null

    /** Written by start/stop and read on the datagram receive path. */
    @Volatile
    private var mediaKey: ByteArray? = null

    private val state = KeepaliveState()
    private val pacing = ReceiverReportPacing()
    internal val talkspurtReports = TalkspurtReportSchedule()
    private var job: Job? = null
    private var promptJob: Job? = null
    private var talkspurtReportJob: Job? = null

    /** Observable path state. False until a verified matching ACK arrives. */
    val reachable: Boolean get() = state.reachable

    /** Plain-language verification state. */
    val summary: String get() = state.getSummary()

    /** Plain-language state of the talkspurt report schedule. */
    val talkspurtReportSummary: String get() = talkspurtReports.summary

    /** 0x81 datagrams sent, as counted by the pacing. */
    val reportsSent: Int get() = pacing.sent

    /** Would-be 0x81 sends withheld by the pacing rules. */
    val reportsWithheld: Int get() = pacing.withheld

    /** The most recent 0x81 report sent. */
    val lastReport: ReceiverReportBlock? get() = pacing.last

    /** Plain-language summary of the report pacing. */
    val reportSummary: String get() = pacing.summary

    fun start(scope: kotlinx.coroutines.CoroutineScope, registration: MediaRegistration) {
        // Cancels any earlier loop and talkspurt send first, so a repeated start does not leave
        // the previous loop running beside the new one.
        stop()
        // A copy, so later writes to the registration's array do not change the key in use.
        mediaKey = registration.mediaKey.copyOf()
        state.reset()
        pacing.reset(nowMillis())
        talkspurtReports.reset()
        sendScope = scope
        // Listeners hear false on every start, even if the previous session was reachable.
        onReachableChanged(false)
        job = scope.launch {
            // The first binding goes out at once; the delay applies only between later sends.
            sendBinding()
            while (isActive) {
                // Retry quickly while a challenge is still unverified.
                val delayMillis = if (state.hasChallenge && !state.reachable) {
                    KEEPALIVE_CHALLENGE_REPLY_MILLIS
                } else {
                    intervalMillis
                }
                delay(delayMillis)
                sendBinding()
            }
        }
    }

    fun onKeepaliveDatagram(datagram: ByteArray): Boolean {
        // No key means stopped or not yet started, so the datagram is refused without parsing.
        val key = mediaKey ?: return false
        // A datagram that fails to unwrap is treated as not ours instead of throwing to the
        // receive path.
        val frame = runCatching { unwrapKeepalive(datagram) }.getOrNull() ?: return false
        if (frame.groupId != groupId || frame.userId != userId) {
            return false
        }
        // Read before the frame is applied, so the callback fires only on the false-to-true
        // transition, not on every ACK.
        val wasReachable = state.reachable
        val acknowledged = state.onFrameReceived(frame, key)
        if (acknowledged && !wasReachable) {
            Log.i(TAG, "reachable: verified ACK for $groupId")
            onReachableChanged(true)
            // Send the next binding right away once the path is verified.
            if (job?.isActive == true) {
                sendBindingSoon()
            }
        }
        return acknowledged
    }

    fun adoptRegistration(registration: MediaRegistration) {
        // Ignored unless the loop is running; start takes its own copy of the key.
        if (job?.isActive == true) mediaKey = registration.mediaKey.copyOf()
    }

    /** A talkspurt began. If the schedule returns a delay, a binding is sent
     * after it and the report is marked as offered. */
    fun onTalkspurtStarted() {
        val scope = sendScope ?: return
        if (job?.isActive != true) return
        val after = talkspurtReports.onTalkspurtStarted() ?: return
        talkspurtReportJob = scope.launch {
            delay(after)
            sendBinding()
            talkspurtReports.onOffered()
        }
    }

    /** End-of-talkspurt hook; nothing to do. */
    fun onTalkspurtEnded() {}

    private fun sendBindingSoon() {
        promptJob?.cancel()
        promptJob = null
        sendBinding()
    }

    internal fun sendBinding() {
        val key = mediaKey ?: return
        val now = nowMillis()
        // Pacing decides whether this send carries a receiver report.
        val stats = receiveStats()
        // Pacing sees whether an ACK has been accepted, along with the current receive stats.
        val report = pacing.offer(stats, now, state.acknowledged)
        val counter = antiReplay.next()
        // If wrapping throws, this round is skipped and the loop keeps its schedule.
        val frame = runCatching {
            wrapKeepalive(
                type = if (report != null) 0x81 else 0x01,
                groupId = groupId,
                userId = userId,
                counter = counter,
                nonce = state.nonce,
                key = key,
                report = report
            )
        }.getOrNull() ?: return
        // On a failed send neither state nor pacing is updated, so nothing counts as sent.
        if (!socket.send(frame)) {
            return
        }
        state.recordSent(counter, this.state.hasChallenge)
        pacing.committed(stats, now, report)
        if (report != null) {
            SessionTrace.record(
                SessionTrace.Area.REGISTRATION,
                "keepalive: sent 0x81 #${pacing.sent}, window ${report.windowSeconds}s, " +
                    "net=${report.networkLossTenths / 10.0}% " +
                    "dev=${report.deviceLossTenths / 10.0}% " +
                    "concealed=${report.concealedTenths / 10.0}%"
            )
        }
    }

    /** How long the path has been silent according to the keepalive state,
     * or null when it has no measurement. */
    fun silentForMillis(): Long? = state.silentForMillis()

    // Clearing the key makes later sends and received datagrams return early. Reachable reads
    // false after the reset, but the listener is only told false on the next start.
    fun stop() {
        job?.cancel()
        job = null
        talkspurtReportJob?.cancel()
        talkspurtReportJob = null
        talkspurtReports.reset()
        sendScope = null
        mediaKey = null
        state.reset()
    }

    private companion object {
        const val TAG = "MinotiaKeepalive"
    }
}
