/*
 * AudioSnapshot holds a flat copy of session, floor, private-call, audio and media-diagnostic
 * state, built from SessionState, PttAudioStatus and TransmitDiagnostics by audioSnapshotOf.
 * encode turns every field listed in fields() into one escaped key=value line, and decode splits
 * those lines, unescapes the values and parses each field back, using its default when a key is
 * missing or does not parse. The derived properties rebuild FloorSpeaker, FloorEmergency and
 * DirectCall objects from the flat fields, returning null or dropping entries when required parts
 * are absent. A new field must be added to the constructor, to fields(), to decode and, in the
 * same position, to the positional argument list in audioSnapshotOf.
 */
package com.minotia.android.service

import com.minotia.android.data.audio.PttAudioStatus
import com.minotia.android.data.audio.RegistrationRefresh
import com.minotia.android.data.audio.TransmitDiagnostics
import com.minotia.android.data.config.ActiveServer
import com.minotia.android.data.model.DirectCall
import com.minotia.android.data.model.DirectCallState
import com.minotia.android.data.model.FloorEmergency
import com.minotia.android.data.model.FloorSpeaker

/**
 * A snapshot of the session, serialised as flat `key=value` lines by [encode] and read back
 * by [Companion.decode].
 */
data class AudioSnapshot(
    val phase: String = "IDLE",
    val groupId: String = "",
    val userId: String = "",
    val linkKind: String = "CONNECTED",
    /** Which reconnection attempt is current, and the delay chosen before the next one. */
    val linkAttempt: Int = 0,
    val linkNextDelayMillis: Long = 0,
    val linkReason: String = "",
    val failure: String? = null,

    val speakerId: String? = null,
    val speakerPriority: Int = 0,
    /** Queued waiters, encoded as `userId:priority`. */
    val queue: List<String> = emptyList(),

    val emergencyPresent: Boolean = false,
    val emergencyLive: Boolean = false,
    val emergencyDeclaredBy: String = "",
    val emergencyDeclaredAt: Double = 0.0,
    val emergencyReason: String = "",
    val emergencyCancelledBy: String? = null,
    val emergencyCancelledAt: Double? = null,
    val emergencyDurationSeconds: Int? = null,

    /** The most recent private call. Empty [callId] is no call at all. */
    val callId: String = "",
    val callState: String = "",
    /** `userId` of the party who placed it. */
    val callCaller: String = "",
    val callCallee: String = "",
    val callAnsweredAt: Double? = null,
    /** Whether the call had video. */
    val callVideo: Boolean = false,
    val callNotice: String = "",
    val callEcho: String = "",
    val callUserId: String = "",

    val audioKind: String = AUDIO_IDLE,
    val audioSpeakerId: String? = null,
    /** Whether frames are actually being played out. */
    val audioPlaying: Boolean = false,
    val audioWireFormat: String? = null,

    val transmitHealth: String = "",
    val capturedFrames: Long = 0,
    val encodedFrames: Long = 0,
    val packetsSent: Long = 0,
    val sendFailures: Int = 0,
    val unsignedFrames: Int = 0,
    val capturing: Boolean = false,

    val registrationOk: Boolean = false,
    val registrationIp: String? = null,
    val registrationPort: Int = 0,
    val registrationAgeMs: Long? = null,
    val registrationStanding: String = "",
    val registrationFailure: String? = null,
    val registrationRefreshes: Int = 0,

    val sameSubnetAsRelay: Boolean = true,
    val addressUnroutable: Boolean = false,

    val audioProcessPid: Int = 0,
    val audioProcessStartedAt: Long = 0,
    val audioPackageUpdatedAt: Long = 0,
    val audioVersionName: String = "",

    val relayHost: String = "",
    val receiveHealth: String = "",
    val playedFrames: Int = 0,
    val lostFrames: Int = 0,
    val concealedFrames: Int = 0,
    val lateDropped: Int = 0,
    val jitterMillis: Double = 0.0,
    /** How many frames are actually waiting. */
    val bufferDepthFrames: Int = 0,
    val bufferLatencyMillis: Int = 0,
    val peakJitterMillis: Double = 0.0,
    val peakDepthFrames: Int = 0,
    val cushionArrivals: Long = 0,
    val cushionArrivalsAboveFloor: Long = 0,
    val cushionGrowthEvents: Int = 0,
    val largestCushionGrowthFrames: Int = 0,

    val playoutUnderruns: Int = 0,
    val playoutGrowths: Int = 0,
    val underrunPhase: String = "",
    val playoutEngine: String = "",
    val serverTarget: String = "",
    val starvationEpisodes: Int = 0,
    val ringUnderrunMillis: Int = 0,
    val hardwareXRuns: Int = -1,
    val maxProducerGapMillis: Int = 0,
    val missedProducerSlots: Int = 0,
    val decodeUtilisationTenths: Int = 0,

    val audioSourceName: String = "",
    val echoCanceler: String = "",
    val noiseSuppressor: String = "",
    val gainControl: String = "",

    val latencyCaptureMs: Int = 0,
    val latencyEncodeMs: Int = 0,
    val latencyNetworkMs: Int = 0,
    val latencyJitterMs: Int = 0,
    val latencyDecodeMs: Int = 0,
    val latencyPlayoutMs: Int = 0,
    val latencyDeviceMs: Int = 0,
    val latencyTotalMs: Int = 0,
    val latencyGrade: String = "",

    val networkSource: String = "",
    val engine: String = "",
) {
    // Non-null only while speakerId is non-null; decode turns an empty encoded speakerId into
    // null, so an empty id round-trips to no speaker at all.
    val floorSpeaker: FloorSpeaker?
        get() = speakerId?.let { FloorSpeaker(it, speakerPriority) }

    // Whether an emergency exists depends only on emergencyPresent, not on emergencyDeclaredBy
    // being filled in, so a present emergency with default fields still yields an object with
    // empty strings and 0.0.
    val emergency: FloorEmergency?
        get() = if (!emergencyPresent) {
            // When the flag is false, any other emergency fields that happen to be set are
            // ignored.
            null
        } else {
            // The seven fields are passed positionally in this order, so reordering them here or
            // in FloorEmergency would swap values that share a type without a compile error.
            FloorEmergency(
                emergencyDeclaredBy,
                emergencyDeclaredAt,
                emergencyReason,
                emergencyCancelledBy,
                emergencyCancelledAt,
                emergencyLive,
                emergencyDurationSeconds,
            )
        }

    // Null both when there is no emergency and when one is present but its live flag is false.
    val liveEmergency: FloorEmergency?
        get() = emergency?.takeIf { it.live }

    /** The current private call, or null when there is none. */
    val directCall: DirectCall?
        get() {
            // An empty callId is the marker for "no call", matching what audioSnapshotOf writes
            // when its call argument is null.
            if (callId.isEmpty()) return null
            // A callState string that DirectCallState.fromWire cannot map drops the whole call
            // instead of guessing a state.
            val state = DirectCallState.fromWire(callState) ?: return null
            // Both parties are required, so a snapshot with an id and state but no caller or
            // callee still reports no call.
            if (callCaller.isEmpty() || callCallee.isEmpty()) return null
            // callNotice, callEcho and callUserId are not part of DirectCall and can only be read
            // from the snapshot itself.
            return DirectCall(
                callId,
                callCaller,
                callCallee,
                state,
                callAnsweredAt,
                callVideo,
            )
        }

    // Parses each `userId:priority` entry, splitting at the last colon so that a userId containing
    // colons survives; for example "a:b:3" becomes userId "a:b" with priority 3.
    val floorQueue: List<FloorSpeaker>
        get() = queue.mapNotNull { entry ->
            val split = entry.lastIndexOf(':')
            // A result of -1 (no colon) or 0 (empty userId, as in ":5") drops the entry.
            if (split <= 0) return@mapNotNull null
            // A missing or non-numeric priority also drops the entry, so "bob:" and "bob:x" both
            // vanish, while the other entries keep their order.
            val priority = entry.substring(split + 1).toIntOrNull() ?: return@mapNotNull null
            FloorSpeaker(entry.substring(0, split), priority)
        }

    /** Flat `key=value` lines; values escape newlines so one field is one line. */
    fun encode(): String = buildString {
        // Lines follow the order of fields(), but decode builds a map and does not depend on that
        // order; keys are written unescaped, so they must never contain '=' or a newline.
        for ((key, value) in fields()) {
            // Only the value is escaped, and an '=' inside a value is harmless because decode
            // splits at the first '='; for example "linkReason=a=b" decodes as key linkReason with
            // value "a=b".
            append(key).append('=').append(escape(value)).append('\n')
        }
    }

    // Every nullable field is written as an empty string when null, so null and "" cannot be told
    // apart once encoded; decode maps empty text back to null for the nullable strings, and the
    // empty text fails to parse for the nullable numbers. Numbers and booleans use toString, so
    // 12.5 becomes "12.5" and false becomes "false".
    private fun fields(): List<Pair<String, String>> = listOf(
        "phase" to phase,
        "groupId" to groupId,
        "userId" to userId,
        "linkKind" to linkKind,
        "linkAttempt" to linkAttempt.toString(),
        "linkNextDelayMillis" to linkNextDelayMillis.toString(),
        "linkReason" to linkReason,
        "failure" to (failure ?: ""),
        "speakerId" to (speakerId ?: ""),
        "speakerPriority" to speakerPriority.toString(),
        "queue" to queue.joinToString(QUEUE_SEPARATOR),
        "emergencyPresent" to emergencyPresent.toString(),
        "emergencyLive" to emergencyLive.toString(),
        "emergencyDeclaredBy" to emergencyDeclaredBy,
        "emergencyDeclaredAt" to emergencyDeclaredAt.toString(),
        "emergencyReason" to emergencyReason,
        "emergencyCancelledBy" to (emergencyCancelledBy ?: ""),
        "emergencyCancelledAt" to (emergencyCancelledAt?.toString() ?: ""),
        "emergencyDurationSeconds" to (emergencyDurationSeconds?.toString() ?: ""),
        "callId" to callId,
        "callState" to callState,
        "callCaller" to callCaller,
        "callCallee" to callCallee,
        "callAnsweredAt" to (callAnsweredAt?.toString() ?: ""),
        "callVideo" to callVideo.toString(),
        "callNotice" to callNotice,
        "callEcho" to callEcho,
        "callUserId" to callUserId,
        "audioKind" to audioKind,
        "audioSpeakerId" to (audioSpeakerId ?: ""),
        "audioPlaying" to audioPlaying.toString(),
        "audioWireFormat" to (audioWireFormat ?: ""),
        "transmitHealth" to transmitHealth,
        "capturedFrames" to capturedFrames.toString(),
        "encodedFrames" to encodedFrames.toString(),
        "packetsSent" to packetsSent.toString(),
        "sendFailures" to sendFailures.toString(),
        "unsignedFrames" to unsignedFrames.toString(),
        "capturing" to capturing.toString(),
        "registrationOk" to registrationOk.toString(),
        "registrationIp" to (registrationIp ?: ""),
        "registrationPort" to registrationPort.toString(),
        "registrationAgeMs" to (registrationAgeMs?.toString() ?: ""),
        "registrationStanding" to registrationStanding,
        "registrationFailure" to (registrationFailure ?: ""),
        "registrationRefreshes" to registrationRefreshes.toString(),
        "sameSubnetAsRelay" to sameSubnetAsRelay.toString(),
        "addressUnroutable" to addressUnroutable.toString(),
        "audioProcessPid" to audioProcessPid.toString(),
        "audioProcessStartedAt" to audioProcessStartedAt.toString(),
        "audioPackageUpdatedAt" to audioPackageUpdatedAt.toString(),
        "audioVersionName" to audioVersionName,
        "relayHost" to relayHost,
        "receiveHealth" to receiveHealth,
        "playedFrames" to playedFrames.toString(),
        "lostFrames" to lostFrames.toString(),
        "concealedFrames" to concealedFrames.toString(),
        "lateDropped" to lateDropped.toString(),
        "jitterMillis" to jitterMillis.toString(),
        "bufferDepthFrames" to bufferDepthFrames.toString(),
        "bufferLatencyMillis" to bufferLatencyMillis.toString(),
        "peakJitterMillis" to peakJitterMillis.toString(),
        "peakDepthFrames" to peakDepthFrames.toString(),
        "cushionArrivals" to cushionArrivals.toString(),
        "cushionArrivalsAboveFloor" to cushionArrivalsAboveFloor.toString(),
        "cushionGrowthEvents" to cushionGrowthEvents.toString(),
        "largestCushionGrowthFrames" to largestCushionGrowthFrames.toString(),
        "playoutUnderruns" to playoutUnderruns.toString(),
        "playoutGrowths" to playoutGrowths.toString(),
        "underrunPhase" to underrunPhase,
        "playoutEngine" to playoutEngine,
        "serverTarget" to serverTarget,
        "starvationEpisodes" to starvationEpisodes.toString(),
        "ringUnderrunMillis" to ringUnderrunMillis.toString(),
        "hardwareXRuns" to hardwareXRuns.toString(),
        "maxProducerGapMillis" to maxProducerGapMillis.toString(),
        "missedProducerSlots" to missedProducerSlots.toString(),
        "decodeUtilisationTenths" to decodeUtilisationTenths.toString(),
        "audioSourceName" to audioSourceName,
        "echoCanceler" to echoCanceler,
        "noiseSuppressor" to noiseSuppressor,
        "gainControl" to gainControl,
        "latencyCaptureMs" to latencyCaptureMs.toString(),
        "latencyEncodeMs" to latencyEncodeMs.toString(),
        "latencyNetworkMs" to latencyNetworkMs.toString(),
        "latencyJitterMs" to latencyJitterMs.toString(),
        "latencyDecodeMs" to latencyDecodeMs.toString(),
        "latencyPlayoutMs" to latencyPlayoutMs.toString(),
        "latencyDeviceMs" to latencyDeviceMs.toString(),
        "latencyTotalMs" to latencyTotalMs.toString(),
        "latencyGrade" to latencyGrade,
        "networkSource" to networkSource,
        "engine" to engine,
    )

    // These values match the literal strings that audioSnapshotOf writes into audioKind for each
    // PttAudioStatus case.
    companion object {
        const val AUDIO_FAILED = "FAILED"
        const val AUDIO_IDLE = "IDLE"
        const val AUDIO_JOINING = "JOINING"
        const val AUDIO_RECEIVING = "RECEIVING"
        const val AUDIO_TRANSMITTING = "TRANSMITTING"

        /** Missing or unparsable fields fall back to their defaults. */
        fun decode(encoded: String): AudioSnapshot {
            // An escaped newline is two characters, a backslash and 'n', so splitting on real
            // newlines yields exactly one line per field; the filter removes the empty piece after
            // encode's trailing newline.
            val fields = encoded.split('\n')
                .filter(String::isNotEmpty)
                .mapNotNull { line ->
                    val split = line.indexOf('=')
                    // A line with no '=' (-1) or with an empty key (0) is skipped; when a key
                    // appears twice, toMap keeps the later value.
                    if (split <= 0) null
                    else line.substring(0, split) to unescape(line.substring(split + 1))
                }
                .toMap()
            // Returns "" for an absent key, which is also the default of every non-nullable text
            // field read through it.
            fun str(name: String) = fields[name].orEmpty()
            // Each fallback repeats the constructor default, for example linkKind "CONNECTED",
            // hardwareXRuns -1 and sameSubnetAsRelay true. phase and audioKind fall back only when
            // the key is absent, so an explicit empty value stays empty, whereas linkKind uses
            // ifEmpty and replaces "" as well. toBooleanStrictOrNull accepts only "true" or
            // "false", so "True" gives the default.
            return AudioSnapshot(
                phase = fields[KEY_PHASE] ?: "IDLE",
                groupId = str("groupId"),
                userId = str("userId"),
                linkKind = str("linkKind").ifEmpty { "CONNECTED" },
                linkAttempt = fields["linkAttempt"]?.toIntOrNull() ?: 0,
                linkNextDelayMillis = fields["linkNextDelayMillis"]?.toLongOrNull() ?: 0,
                linkReason = str("linkReason"),
                failure = fields["failure"]?.takeIf(String::isNotEmpty),
                speakerId = fields["speakerId"]?.takeIf(String::isNotEmpty),
                speakerPriority = fields["speakerPriority"]?.toIntOrNull() ?: 0,
                queue = str("queue").split(QUEUE_SEPARATOR).filter(String::isNotEmpty),
                emergencyPresent = fields["emergencyPresent"]?.toBooleanStrictOrNull() ?: false,
                emergencyLive = fields["emergencyLive"]?.toBooleanStrictOrNull() ?: false,
                emergencyDeclaredBy = str("emergencyDeclaredBy"),
                emergencyDeclaredAt = fields["emergencyDeclaredAt"]?.toDoubleOrNull() ?: 0.0,
                emergencyReason = str("emergencyReason"),
                emergencyCancelledBy = fields["emergencyCancelledBy"]?.takeIf(String::isNotEmpty),
                emergencyCancelledAt = fields["emergencyCancelledAt"]?.toDoubleOrNull(),
                emergencyDurationSeconds = fields["emergencyDurationSeconds"]?.toIntOrNull(),
                callId = str("callId"),
                callState = str("callState"),
                callCaller = str("callCaller"),
                callCallee = str("callCallee"),
                callAnsweredAt = fields["callAnsweredAt"]?.toDoubleOrNull(),
                callVideo = fields["callVideo"] == "true",
                callNotice = str("callNotice"),
                callEcho = str("callEcho"),
                callUserId = str("callUserId"),
                audioKind = fields["audioKind"] ?: AUDIO_IDLE,
                audioSpeakerId = fields["audioSpeakerId"]?.takeIf(String::isNotEmpty),
                audioPlaying = fields["audioPlaying"]?.toBooleanStrictOrNull() ?: false,
                audioWireFormat = fields["audioWireFormat"]?.takeIf(String::isNotEmpty),
                transmitHealth = str("transmitHealth"),
                capturedFrames = fields["capturedFrames"]?.toLongOrNull() ?: 0,
                encodedFrames = fields["encodedFrames"]?.toLongOrNull() ?: 0,
                packetsSent = fields["packetsSent"]?.toLongOrNull() ?: 0,
                sendFailures = fields["sendFailures"]?.toIntOrNull() ?: 0,
                unsignedFrames = fields["unsignedFrames"]?.toIntOrNull() ?: 0,
                capturing = fields["capturing"]?.toBooleanStrictOrNull() ?: false,
                registrationOk = fields["registrationOk"]?.toBooleanStrictOrNull() ?: false,
                registrationIp = fields["registrationIp"]?.takeIf(String::isNotEmpty),
                registrationPort = fields["registrationPort"]?.toIntOrNull() ?: 0,
                registrationAgeMs = fields["registrationAgeMs"]?.toLongOrNull(),
                registrationStanding = str("registrationStanding"),
                registrationFailure = fields["registrationFailure"]?.takeIf(String::isNotEmpty),
                registrationRefreshes = fields["registrationRefreshes"]?.toIntOrNull() ?: 0,
                sameSubnetAsRelay = fields["sameSubnetAsRelay"]?.toBooleanStrictOrNull() ?: true,
                addressUnroutable = fields["addressUnroutable"]?.toBooleanStrictOrNull() ?: false,
                audioProcessPid = fields["audioProcessPid"]?.toIntOrNull() ?: 0,
                audioProcessStartedAt = fields["audioProcessStartedAt"]?.toLongOrNull() ?: 0,
                audioPackageUpdatedAt = fields["audioPackageUpdatedAt"]?.toLongOrNull() ?: 0,
                audioVersionName = str("audioVersionName"),
                relayHost = str("relayHost"),
                receiveHealth = str("receiveHealth"),
                playedFrames = fields["playedFrames"]?.toIntOrNull() ?: 0,
                lostFrames = fields["lostFrames"]?.toIntOrNull() ?: 0,
                concealedFrames = fields["concealedFrames"]?.toIntOrNull() ?: 0,
                lateDropped = fields["lateDropped"]?.toIntOrNull() ?: 0,
                jitterMillis = fields["jitterMillis"]?.toDoubleOrNull() ?: 0.0,
                bufferDepthFrames = fields["bufferDepthFrames"]?.toIntOrNull() ?: 0,
                bufferLatencyMillis = fields["bufferLatencyMillis"]?.toIntOrNull() ?: 0,
                peakJitterMillis = fields["peakJitterMillis"]?.toDoubleOrNull() ?: 0.0,
                peakDepthFrames = fields["peakDepthFrames"]?.toIntOrNull() ?: 0,
                cushionArrivals = fields["cushionArrivals"]?.toLongOrNull() ?: 0,
                cushionArrivalsAboveFloor = fields["cushionArrivalsAboveFloor"]?.toLongOrNull() ?: 0,
                cushionGrowthEvents = fields["cushionGrowthEvents"]?.toIntOrNull() ?: 0,
                largestCushionGrowthFrames = fields["largestCushionGrowthFrames"]?.toIntOrNull() ?: 0,
                playoutUnderruns = fields["playoutUnderruns"]?.toIntOrNull() ?: 0,
                playoutGrowths = fields["playoutGrowths"]?.toIntOrNull() ?: 0,
                underrunPhase = str("underrunPhase"),
                playoutEngine = str("playoutEngine"),
                serverTarget = str("serverTarget"),
                starvationEpisodes = fields["starvationEpisodes"]?.toIntOrNull() ?: 0,
                ringUnderrunMillis = fields["ringUnderrunMillis"]?.toIntOrNull() ?: 0,
                hardwareXRuns = fields["hardwareXRuns"]?.toIntOrNull() ?: -1,
                maxProducerGapMillis = fields["maxProducerGapMillis"]?.toIntOrNull() ?: 0,
                missedProducerSlots = fields["missedProducerSlots"]?.toIntOrNull() ?: 0,
                decodeUtilisationTenths = fields["decodeUtilisationTenths"]?.toIntOrNull() ?: 0,
                audioSourceName = str("audioSourceName"),
                echoCanceler = str("echoCanceler"),
                noiseSuppressor = str("noiseSuppressor"),
                gainControl = str("gainControl"),
                latencyCaptureMs = fields["latencyCaptureMs"]?.toIntOrNull() ?: 0,
                latencyEncodeMs = fields["latencyEncodeMs"]?.toIntOrNull() ?: 0,
                latencyNetworkMs = fields["latencyNetworkMs"]?.toIntOrNull() ?: 0,
                latencyJitterMs = fields["latencyJitterMs"]?.toIntOrNull() ?: 0,
                latencyDecodeMs = fields["latencyDecodeMs"]?.toIntOrNull() ?: 0,
                latencyPlayoutMs = fields["latencyPlayoutMs"]?.toIntOrNull() ?: 0,
                latencyDeviceMs = fields["latencyDeviceMs"]?.toIntOrNull() ?: 0,
                latencyTotalMs = fields["latencyTotalMs"]?.toIntOrNull() ?: 0,
                latencyGrade = str("latencyGrade"),
                networkSource = str("networkSource"),
                engine = str("engine"),
            )
        }

        /** Encodes one speaker as `userId:priority`, the form [queue] entries take. */
        fun encodeSpeaker(speaker: FloorSpeaker): String = "${speaker.userId}:${speaker.priority}"

        // Backslashes must be doubled before newlines are replaced; in the other order, the
        // backslash added for a newline would itself be doubled. For example, a, newline, b
        // becomes a, backslash, n, b, and one backslash becomes two.
        private fun escape(value: String): String =
            value.replace("\\", "\\\\").replace("\n", "\\n")

        // Reverses escape, so that decode(encode(x)) restores text fields that contain newlines or
        // backslashes.
        private fun unescape(value: String): String {
            // When there is no backslash, nothing needs unescaping and the same string is
            // returned.
            if ('\\' !in value) return value
            // The output is never longer than the input, because each escape pair shrinks to one
            // character.
            val out = StringBuilder(value.length)
            var i = 0
            while (i < value.length) {
                val c = value[i]
                // A backslash that is the final character has no partner, so the else branch
                // copies it literally instead of reading past the end.
                if (c == '\\' && i != value.lastIndex) {
                    // The pair backslash-n becomes a newline, and any other escaped character
                    // stands for itself, so two backslashes become one.
                    out.append(if (value[i + 1] == 'n') '\n' else value[i + 1])
                    // Skips both characters of the escape pair.
                    i += 2
                } else {
                    out.append(c)
                    i++
                }
            }
            return out.toString()
        }

        // Kept as a constant because decode reads phase through it, while fields() writes the same
        // key as a literal.
        private const val KEY_PHASE = "phase"
        // Joins queue entries into one value; an entry containing this character would be split
        // into two on decode.
        private const val QUEUE_SEPARATOR = "\u001F"
    }
}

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
    // States without a target leave groupId and userId empty.
    val target = state.targetOrNull()
    // Only an Active state carries a link, so every other state reports a Connected link with
    // attempt 0 and no delay.
    val active = state as? SessionState.Active
    val floor = state.floorOrNull()
    val counters = diagnostics.counters
    val receive = diagnostics.receive
    val captureEffects = diagnostics.captureEffects
    val latency = diagnostics.latency
    // The attempt count and next delay come only from a Retrying link, and are 0 otherwise.
    val retrying = active?.link as? FloorLink.Retrying
    // Becomes linkReason: the give-up reason for GivenUp, the latest refusal (if any) for
    // Retrying, and "" in every other case.
    val lastRefusal = when (val link = active?.link) {
        is FloorLink.GivenUp -> link.reason.name
        is FloorLink.Retrying -> link.lastRefusal?.name ?: ""
        else -> ""
    }
    // The snapshot's emergencyPresent is simply whether this is non-null.
    val emergency = floor?.emergency
    // Because this when is used as an expression, it must cover every PttAudioStatus case; the
    // strings equal the AUDIO_* constants.
    val audioMode = when (audioStatus) {
        PttAudioStatus.Idle -> "IDLE"
        PttAudioStatus.Joining -> "JOINING"
        is PttAudioStatus.Transmitting -> "TRANSMITTING"
        is PttAudioStatus.Receiving -> "RECEIVING"
        is PttAudioStatus.Failed -> "FAILED"
    }
    // audioSpeakerId and audioPlaying come only from the Receiving case, and are null and false
    // otherwise.
    val receiving = audioStatus as? PttAudioStatus.Receiving
    // audioWireFormat comes only from the Transmitting case.
    val transmitting = audioStatus as? PttAudioStatus.Transmitting
    // registration.succeeded also decides whether a failure counts toward the auth-failure flag
    // passed to RegistrationRefresh.standing below.
    val registration = diagnostics.registration
    // Supplies the starvation, ring-underrun, xrun and producer-gap counters.
    val playoutDetail = receive.playoutDetail
    // Arguments are positional and must follow the constructor's order exactly, because many
    // neighbouring parameters share Int or String types and a swap would still compile. The
    // failure field is the Failed state's reason name, or null for other states. A null decode
    // utilisation is stored as 0, and 37.46 percent becomes 374.6 and truncates to 374 tenths. A
    // null hardware xrun count becomes -1.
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
