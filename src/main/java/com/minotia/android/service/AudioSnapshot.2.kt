package com.minotia.android.service

import com.minotia.android.data.audio.PttAudioStatus
import com.minotia.android.data.audio.RegistrationRefresh
import com.minotia.android.data.audio.TransmitDiagnostics
import com.minotia.android.data.config.ActiveServer
import com.minotia.android.data.model.DirectCall

/**
 * Flattens the session state, the audio status and the media diagnostics into one
 * [AudioSnapshot]. Absent text fields become empty strings.
 */
internal fun audioSnapshotOf(
    state: SessionState,
    audioStatus: PttAudioStatus,
    diagnostics: TransmitDiagnostics,
    engine: String,
    vintage: ProcessVintage = ProcessVintage.unknown(),
    call: DirectCall? = null,
    callNotice: String = "",
    callEcho: String = "",
    callUserId: String = "",
): AudioSnapshot {
    val target = state.targetOrNull()
    val active = state as? SessionState.Active
    val floor = state.floorOrNull()
    val counters = diagnostics.counters
    val receive = diagnostics.receive
    val captureEffects = diagnostics.captureEffects
    val latency = diagnostics.latency
    // Null unless the session is Active and its link is Retrying, so attempt and next delay report
    // 0 in every other case.
    val retrying = active?.link as? FloorLink.Retrying
    // Only GivenUp and Retrying carry a refusal, and a Retrying link may not have one yet; every
    // other case reports an empty string.
    val lastRefusal = when (val link = active?.link) {
        is FloorLink.GivenUp -> link.reason.name
        is FloorLink.Retrying -> link.lastRefusal?.name ?: ""
        else -> ""
    }
    // A null emergency sets all emergency fields to defaults, so the "present" flag is false and
    // "live" is false too.
    val emergency = floor?.emergency
    // This when has no else branch, so a new status kind will not compile until it is given a name
    // here.
    val audioMode = when (audioStatus) {
        PttAudioStatus.Idle -> "IDLE"
        PttAudioStatus.Joining -> "JOINING"
        is PttAudioStatus.Transmitting -> "TRANSMITTING"
        is PttAudioStatus.Receiving -> "RECEIVING"
        is PttAudioStatus.Failed -> "FAILED"
    }
    // At most one of these two casts is non-null, since the status is a single kind.
    val receiving = audioStatus as? PttAudioStatus.Receiving
    val transmitting = audioStatus as? PttAudioStatus.Transmitting
    // The refresh standing counts an auth failure only while registration has not succeeded, so a
    // failure text left over after a success does not change it.
    val registration = diagnostics.registration
    val playoutDetail = receive.playoutDetail
    // Arguments are positional and must follow the constructor's order exactly; swapping two
    // fields of the same type still compiles. A state that is not Active reports its link kind as
    // Connected.
    return AudioSnapshot(
        ServiceSessionPhase.of(state).name,
        target?.groupId ?: "",
        target?.userId ?: "",
        LinkKind.of(active?.link ?: FloorLink.Connected).name,
        retrying?.attempt ?: 0,
        retrying?.nextDelayMillis ?: 0L,
        lastRefusal,
        (state as? SessionState.Failed)?.reason?.name,
        floor?.currentSpeaker?.userId,
        floor?.currentSpeaker?.priority ?: 0,
        floor?.queue?.map { AudioSnapshot.encodeSpeaker(it) } ?: emptyList(),
        emergency != null,
        emergency?.live == true,
        emergency?.declaredBy ?: "",
        emergency?.declaredAt ?: 0.0,
        emergency?.reason ?: "",
        emergency?.cancelledBy,
        emergency?.cancelledAt,
        emergency?.durationSeconds,
        call?.callId ?: "",
        call?.state?.wire ?: "",
        call?.caller ?: "",
        call?.callee ?: "",
        call?.answeredAt,
        call?.video ?: false,
        callNotice,
        callEcho,
        callUserId,
        audioMode,
        receiving?.speakerId,
        receiving?.playing ?: false,
        transmitting?.wireFormat?.name,
        diagnostics.health.name,
        counters.capturedFrames,
        counters.encodedFrames,
        counters.packetsSent,
        counters.sendFailures,
        counters.unsignedFrames,
        counters.capturing,
        registration.succeeded,
        registration.listenIp,
        registration.listenPort ?: 0,
        diagnostics.registrationAgeMs,
        RegistrationRefresh.standing(
            diagnostics.registrationAgeMs,
            !registration.succeeded && RegistrationRefresh.isAuthFailure(registration.failure),
        ).name,
        registration.failure,
        diagnostics.registrationRefreshes,
        diagnostics.sameSubnetAsRelay,
        diagnostics.registeredAddressIsUnroutable,
        vintage.pid,
        vintage.startedAtEpochMillis,
        vintage.packageUpdatedAtEpochMillis,
        vintage.versionName,
        diagnostics.relayHost,
        receive.health.name,
        receive.playedFrames,
        receive.lostFrames,
        receive.concealedFrames,
        receive.lateDropped,
        receive.jitterMillis,
        receive.bufferDepthFrames,
        receive.bufferLatencyMillis,
        receive.peakJitterMillis,
        receive.peakDepthFrames,
        receive.cushionArrivals,
        receive.cushionArrivalsAboveFloor,
        receive.cushionGrowthEvents,
        receive.largestCushionGrowthFrames,
        receive.playoutUnderruns,
        receive.playoutGrowths,
        receive.underrunPhase.name,
        receive.engine,
        ActiveServer.summary,
        playoutDetail.starvationEpisodes,
        playoutDetail.ringUnderrunMillis,
        // Negative means the hardware xrun count is unknown.
        playoutDetail.hardwareXRuns?.toInt() ?: -1,
        playoutDetail.maxProducerGapMillis,
        playoutDetail.missedProducerSlots,
        // Decode-thread duty cycle in tenths of a percent.
        ((receive.decodeUtilisationPercent ?: 0.0) * 10).toInt(),
        captureEffects.audioSourceName,
        captureEffects.echoCanceler.summary,
        captureEffects.noiseSuppressor.summary,
        captureEffects.gainSummary,
        latency.captureMillis,
        latency.encodeMillis,
        latency.networkMillis,
        latency.jitterBufferMillis,
        latency.decodeMillis,
        latency.playoutMillis,
        latency.deviceMillis,
        latency.totalMillis,
        latency.measuredGrade.name,
        latency.networkSource.name,
        engine,
    )
}
