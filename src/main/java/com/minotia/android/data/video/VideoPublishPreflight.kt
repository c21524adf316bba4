package com.minotia.android.data.video

import com.minotia.android.data.crypto.VideoKey

/**
 * Decides whether a video service answer may be used for publishing. The answer must be well-formed, must answer
 * this device's own request, and must carry key material that matches what this device derives from its own key.
 *
 * Every check here is synchronous and performs no suspend call.
 */
object VideoPublishPreflight {

    /** Outcome of evaluating a publish. */
    sealed interface Verdict {
        data class Go(val cleared: Cleared) : Verdict
        data class Stop(val refusal: Refusal) : Verdict
    }

    /**
     * Everything the publish path needs once an answer has been accepted, including the derived video key.
     */
    data class Cleared(
        val sessionId: String,
        val room: String,
        val livekitUrl: String,
        val participantIdentity: String,
        val token: String,
        val target: VideoRoomTarget,
        val role: VideoRole,
        val senderMcId: String,
        val kVideo: ByteArray,
        val keyIndex: Int,
        /** This device's own derivation, as hex. */
        val fingerprint: String,
        /** Group-key id reported by the server; empty on the call path. */
        val gmkId: String,
        val iceServers: List<VideoIceServer>,
        /** True when the answer lists the microphone among its publish sources. */
        val audioGranted: Boolean = false,
        /** A 1:1 call's other party, set once its fingerprint has been confirmed; null otherwise. */
        val peer: PeerParty? = null,
    ) {
        /** [kVideo] as hex. */
        val transportKey: String get() = VideoKey.toHex(kVideo)

        // Compares [kVideo] by content.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Cleared) return false
            return sessionId == other.sessionId &&
                room == other.room &&
                livekitUrl == other.livekitUrl &&
                participantIdentity == other.participantIdentity &&
                token == other.token &&
                target == other.target &&
                role == other.role &&
                senderMcId == other.senderMcId &&
                kVideo.contentEquals(other.kVideo) &&
                keyIndex == other.keyIndex &&
                fingerprint == other.fingerprint &&
                gmkId == other.gmkId &&
                iceServers == other.iceServers &&
                audioGranted == other.audioGranted &&
                peer == other.peer
        }

        /**
         * This must cover the same fields as equals and hash kVideo by content. Otherwise equal
         * values could hash differently. A new field must be added to both.
         */
        override fun hashCode(): Int {
            var r = sessionId.hashCode()
            r = 31 * r + room.hashCode()
            r = 31 * r + livekitUrl.hashCode()
            r = 31 * r + participantIdentity.hashCode()
            r = 31 * r + token.hashCode()
            r = 31 * r + target.hashCode()
            r = 31 * r + role.hashCode()
            r = 31 * r + senderMcId.hashCode()
            r = 31 * r + kVideo.contentHashCode()
            r = 31 * r + keyIndex
            r = 31 * r + fingerprint.hashCode()
            r = 31 * r + gmkId.hashCode()
            r = 31 * r + iceServers.hashCode()
            r = 31 * r + audioGranted.hashCode()
            r = 31 * r + (peer?.hashCode() ?: 0)
            return r
        }
    }

    /**
     * The other party of a 1:1 call, with the key derived for it and its confirmed fingerprint.
     */
    class PeerParty(
        val mcId: String,
        val identity: String,
        val kVideo: ByteArray,
        val fingerprint: String,
    ) {
        /**
         * This is recomputed from kVideo on each read.
         */
        val transportKey: String get() = VideoKey.toHex(kVideo)

        // Compares [kVideo] by content.
        override fun equals(other: Any?): Boolean = other is PeerParty &&
            mcId == other.mcId &&
            identity == other.identity &&
            kVideo.contentEquals(other.kVideo) &&
            fingerprint == other.fingerprint

        /**
         * This must cover the same fields as equals and hash kVideo by content.
         */
        override fun hashCode(): Int {
            var r = mcId.hashCode()
            r = 31 * r + identity.hashCode()
            r = 31 * r + kVideo.contentHashCode()
            r = 31 * r + fingerprint.hashCode()
            return r
        }

        /**
         * This leaves out kVideo, so the key bytes never appear in the string.
         */
        override fun toString(): String = "PeerParty($mcId, $identity, fp=$fingerprint)"
    }

    /**
     * Why the publish was refused. Each kind has its own [code].
     */
    sealed interface Refusal {
        val code: String
        val summary: String

        /** The device holds no key for this group. */
        data object NoGroupKey : Refusal {
            override val code = "no_group_key_on_device"
            override val summary =
                "Join the group first — this device holds no key for it, so video could not be encrypted."
        }

        /** The answer was missing a field, or a field was unusable. Names which one. */
        data class Malformed(val field: String) : Refusal {
            override val code = "malformed_publish_response"
            override val summary = "The video service's answer was unusable: $field."
        }

        /**
         * The answer was about a different call, caller, peer, group, key or derivation version than the one asked.
         */
        data class Mismatched(val field: String, val mine: String, val server: String) : Refusal {
            override val code = "publish_response_mismatch"
            override val summary =
                "The video service answered about a different $field (mine $mine, server $server)."
        }

        /** The server reported a different fingerprint than this device derived from the same inputs. */
        data class FingerprintMismatch(val mine: String, val server: String) : Refusal {
            override val code = "key_fingerprint_mismatch"
            override val summary =
                "This device and the server derived different video keys (mine $mine, server $server). Not streaming."
        }

        /** The other party has not posted a key fingerprint. */
        data object PeerNotReady : Refusal {
            override val code = "peer_fingerprint_not_posted"
            override val summary = "The other party did not confirm its key in time. No video is sent."
        }

        /** The other party posted a fingerprint that does not match this device's derivation for it. */
        data class PeerFingerprintMismatch(val expected: String, val posted: String) : Refusal {
            override val code = "peer_fingerprint_mismatch"
            override val summary =
                "The other party's key does not match this device's derivation (expected $expected, they posted $posted). " +
                    "No video is sent."
        }

        /** The server refused the publish; its code and summary are passed through. */
        data class Server(override val code: String, override val summary: String) : Refusal
    }

    /**
     * A call that passed the local checks and waits for the other party's fingerprint; see [judgePeer].
     */
    class CallPending(
        internal val cleared: Cleared,
        /** This device's own derivation, as hex. */
        val myFingerprint: String,
        /** What this device derived for the other party, as hex. */
        val expectedPeerFingerprint: String,
        internal val peerMcId: String,
        internal val peerIdentity: String,
        internal val peerKey: ByteArray,
    ) {
        /**
         * Call ids become the target id through VideoRoomTarget.Call in evaluateCall.
         */
        val callId: String get() = cleared.target.id
    }

    /** Outcome of the 1:1 call preflight. */
    sealed interface CallVerdict {
        data class Pending(val pending: CallPending) : CallVerdict
        data class Stop(val refusal: Refusal) : CallVerdict
    }

    /**
     * Evaluates a 1:1 call's session answer. Derives this device's key and the other party's key from [callKey] and
     * returns them pending the other party's confirmation.
     */
    internal fun evaluateCall(
        response: CallSessionResponse,
        callId: String,
        myMcId: String,
        callKey: ByteArray?,
    ): CallVerdict {
        // A missing call key reuses the NoGroupKey refusal, so the call path reports the same code
        // as the group path.
        if (callKey == null) return CallVerdict.Stop(Refusal.NoGroupKey)

        // Required fields are checked in this order, and only the first missing one is named in
        // the refusal.
        val room = response.room.orNull() ?: return callMalformed("room")
        val livekitUrl = response.livekitUrl.orNull() ?: return callMalformed("livekit_url")
        val participantIdentity = response.participantIdentity.orNull() ?: return callMalformed("participant_identity")
        val peerMcId = response.peerMcId.orNull() ?: return callMalformed("peer_mc_id")
        val peerIdentity = response.peerIdentity.orNull() ?: return callMalformed("peer_identity")
        val token = response.token.orNull() ?: return callMalformed("token")
        val derivation = response.keyDerivation ?: return callMalformed("key_derivation")
        val sessionRand = derivation.sessionRand.orNull() ?: return callMalformed("session_rand")

        // Each of these checks runs only when the field is present and non-blank. An absent
        // version, call id, sender or peer is accepted rather than refused.
        derivation.version?.let {
            if (it != 1) return CallVerdict.Stop(Refusal.Mismatched("derivation version", "1", it.toString()))
        }
        response.callId.orNull()?.let {
            if (it != callId) return CallVerdict.Stop(Refusal.Mismatched("call", callId, it))
        }
        derivation.callId.orNull()?.let {
            if (it != callId) return CallVerdict.Stop(Refusal.Mismatched("call", callId, it))
        }
        derivation.sender.orNull()?.let {
            if (it != myMcId) return CallVerdict.Stop(Refusal.Mismatched("identity", myMcId, it))
        }
        derivation.peer.orNull()?.let {
            if (it != peerMcId) return CallVerdict.Stop(Refusal.Mismatched("peer", peerMcId, it))
        }

        // A call to oneself, or a peer whose LiveKit identity is our own, is refused.
        if (peerMcId == myMcId || peerIdentity == participantIdentity) {
            // The refusal reports the peer's mcId as the server value even when the clash was on
            // the LiveKit identity.
            return CallVerdict.Stop(Refusal.Mismatched("peer", "someone else", peerMcId))
        }
        // Non-hex input is reported as malformed session_rand, the same as a wrong length.
        val salt = runCatching { VideoKey.hexToBytes(sessionRand) }.getOrNull()
            ?: return callMalformed("session_rand")
        // session_rand must be 16 bytes.
        if (salt.size != 16) return callMalformed("session_rand")

        // Both keys use the same call key, call id and salt and differ only in the mcId. The other
        // party should post peerFingerprint if it holds the same call key and session_rand.
        val kVideo = VideoKey.videoKey(callKey, callId, myMcId, salt)
        val peerKey = VideoKey.videoKey(callKey, callId, peerMcId, salt)
        // No server fingerprint is checked on the call path. The other party's posted fingerprint
        // is checked in judgePeer instead.
        val fingerprint = VideoKey.toHex(VideoKey.fingerprint(callKey, callId, myMcId, salt))
        val peerFingerprint = VideoKey.toHex(VideoKey.fingerprint(callKey, callId, peerMcId, salt))

        val target = VideoRoomTarget.Call(callId)
        // On the call path, gmkId is empty and keyIndex falls back to 0 when absent. The peer
        // stays null until judgePeer confirms the other party.
        val cleared = Cleared(
            sessionId = callId,
            room = room,
            livekitUrl = livekitUrl,
            participantIdentity = participantIdentity,
            token = token,
            target = target,
            role = VideoRole.PUBLISH_AND_SUBSCRIBE,
            senderMcId = myMcId,
            kVideo = kVideo,
            keyIndex = derivation.keyIndex ?: 0,
            fingerprint = fingerprint,
            gmkId = "",
            iceServers = response.iceServers.orEmpty().map { VideoIceServer(it.urls.orEmpty(), it.username, it.credential) },
            audioGranted = "microphone" in response.publishSources.orEmpty(),
            peer = null,
        )
        // Nothing here lets a call publish. Only judgePeer can turn this pending result into
        // Verdict.Go.
        return CallVerdict.Pending(
            CallPending(cleared, fingerprint, peerFingerprint, peerMcId, peerIdentity, peerKey),
        )
    }

    /**
     * Judges the other party's posted fingerprint against this device's derivation for it. Only a match yields
     * [Verdict.Go].
     */
    internal fun judgePeer(pending: CallPending, postedPeerFingerprint: String?): Verdict {
        // A null or blank posted fingerprint means the other party has not confirmed yet. It is
        // refused as PeerNotReady, not as a mismatch.
        val posted = postedPeerFingerprint.orNull() ?: return Verdict.Stop(Refusal.PeerNotReady)
        // The comparison ignores case. The stored fingerprint is lowercased below, so a PeerParty
        // always holds lower-case hex.
        if (!posted.equals(pending.expectedPeerFingerprint, ignoreCase = true)) {
            return Verdict.Stop(Refusal.PeerFingerprintMismatch(pending.expectedPeerFingerprint, posted))
        }
        val c = pending.cleared
        return Verdict.Go(
            c.copy(
                peer = PeerParty(pending.peerMcId, pending.peerIdentity, pending.peerKey, posted.lowercase()),
            ),
        )
    }

    private fun callMalformed(field: String) = CallVerdict.Stop(Refusal.Malformed(field))

    /**
     * Evaluates a group publish answer and accepts it only if its fingerprint matches this device's own derivation
     * from [gmk].
     */
    internal fun evaluate(
        response: PublishResponse,
        target: VideoRoomTarget,
        senderMcId: String,
        gmk: ByteArray?,
        /** Group-key id this device holds for the group, or `null` if unknown. */
        deviceGmkId: String?,
        role: VideoRole = VideoRole.PUBLISH,
    ): Verdict {
        // This is checked before the answer is read, so a device without the key gets NoGroupKey
        // even when the answer is also malformed.
        if (gmk == null) return Verdict.Stop(Refusal.NoGroupKey)

        // Required fields are checked in this order, and only the first missing one is named in
        // the refusal.
        val sessionId = response.sessionId.orNull() ?: return malformed("session_id")
        val room = response.room.orNull() ?: return malformed("room")
        val livekitUrl = response.livekitUrl.orNull() ?: return malformed("livekit_url")
        val participantIdentity = response.participantIdentity.orNull() ?: return malformed("participant_identity")
        val token = response.token.orNull() ?: return malformed("token")
        val derivation = response.keyDerivation ?: return malformed("key_derivation")
        val sessionRand = derivation.sessionRand.orNull() ?: return malformed("session_rand")
        val serverFingerprint = derivation.fingerprint.orNull() ?: return malformed("fingerprint")
        val gmkId = derivation.gmkId.orNull() ?: return malformed("gmk_id")

        // The answer must be about our own request. These catch a replayed or confused answer.
        derivation.version?.let {
            if (it != 1) return Verdict.Stop(Refusal.Mismatched("derivation version", "1", it.toString()))
        }
        derivation.sender.orNull()?.let {
            if (it != senderMcId) return Verdict.Stop(Refusal.Mismatched("identity", senderMcId, it))
        }
        derivation.mcGroupId.orNull()?.let {
            if (it != target.id) return Verdict.Stop(Refusal.Mismatched("group", target.id, it))
        }
        // A null deviceGmkId skips this check, so the server's gmk_id is accepted as given. The
        // comparison ignores case.
        deviceGmkId?.let {
            if (!gmkId.equals(it, ignoreCase = true)) return Verdict.Stop(Refusal.Mismatched("group key", it, gmkId))
        }

        // Derive from the group key this device holds, then compare with the server's fingerprint.
        val salt = runCatching { VideoKey.hexToBytes(sessionRand) }
            .getOrElse { return malformed("session_rand is not hex") }
        // Any exception from videoKey with this salt is reported as a malformed session_rand, with
        // the exception message appended. This path applies no explicit 16-byte check of its own.
        val kVideo = runCatching { VideoKey.videoKey(gmk, target.id, senderMcId, salt) }
            .getOrElse { return malformed("session_rand: ${it.message}") }
        // The fingerprint uses the same inputs as kVideo. A match with the server therefore
        // confirms both sides used the same key, group, sender and salt.
        val myFingerprint = VideoKey.toHex(VideoKey.fingerprint(gmk, target.id, senderMcId, salt))

        // The comparison ignores case, so an upper-case server hex matches. The Cleared result
        // keeps this device's own spelling.
        if (!myFingerprint.equals(serverFingerprint, ignoreCase = true)) {
            return Verdict.Stop(Refusal.FingerprintMismatch(mine = myFingerprint, server = serverFingerprint))
        }

        // The role defaults to PUBLISH, and the group path never sets a peer.
        return Verdict.Go(
            Cleared(
                sessionId = sessionId,
                room = room,
                livekitUrl = livekitUrl,
                participantIdentity = participantIdentity,
                token = token,
                target = target,
                role = role,
                senderMcId = senderMcId,
                kVideo = kVideo,
                keyIndex = derivation.keyIndex ?: 0,
                fingerprint = myFingerprint,
                gmkId = gmkId,
                iceServers = response.iceServers.orEmpty().map { dto ->
                    VideoIceServer(dto.urls.orEmpty(), dto.username, dto.credential)
                },
                audioGranted = "microphone" in response.publishSources.orEmpty(),
            ),
        )
    }

    private fun malformed(field: String) = Verdict.Stop(Refusal.Malformed(field))

    /**
     * Blank strings count as absent, so a blank required field is refused as malformed and a blank
     * optional field skips its check.
     */
    private fun String?.orNull(): String? = this?.takeIf { it.isNotBlank() }
}
