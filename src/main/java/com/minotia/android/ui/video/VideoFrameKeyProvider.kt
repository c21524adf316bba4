package com.minotia.android.ui.video

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.KeyProvider

/**
 * Builds the LiveKit frame key provider a video call runs under.
 *
 * The key is a hex-encoded transport key, registered with
 * `KeyProvider.setKey(keyString, participantId, keyIndex)`.
 */
object VideoFrameKeyProvider {

    /** Frames are dropped while the frame cryptor is not ready. */
    const val DISCARD_FRAME_WHEN_CRYPTOR_NOT_READY: Boolean = true

    /** Trailing bytes that mark a frame as not encrypted. */
    const val MAGIC_BYTES: String = "LK-ROCKS"

    /** The salt used when ratcheting keys. */
    const val RATCHET_SALT: String = "LKFrameEncryptionKey"
    /** The ratchet window size. */
    const val RATCHET_WINDOW_SIZE: Int = 0
    /** The number of key slots in the key ring. */
    const val KEY_RING_SIZE: Int = 16
    /** The frame cryptor's failure tolerance. */
    const val FAILURE_TOLERANCE: Int = -1

    /**
     * Build a frame key provider and register [transportKey] under [participantIdentity].
     *
     * @param transportKey the 32-character lower-case hex transport key.
     * @param participantIdentity the identity under which this side's frames are encrypted.
     * @param keyIndex the key index the key is registered under.
     */
    fun forSender(
        appContext: Context,
        transportKey: String,
        participantIdentity: String,
        keyIndex: Int = 0,
    ): KeyProvider {
        // The length is checked before anything is initialised, so a bad key throws
        // IllegalArgumentException and nothing is built.
        require(transportKey.length == 32) {
            "the transport key must be 32 hex characters, got ${transportKey.length}"
        }
        // lowercase() leaves digits alone, so this comparison fails only when the key holds an
        // upper-case letter.
        require(transportKey == transportKey.lowercase()) {
            "the transport key must be lower-case hex"
        }
        // LiveKit is initialised with the context before any of its e2ee objects are constructed.
        LiveKit.init(appContext)
        val provider = BaseKeyProvider(
            RATCHET_SALT,
            MAGIC_BYTES,
            RATCHET_WINDOW_SIZE,
            false, // we always pass explicit participant ids
            FAILURE_TOLERANCE,
            KEY_RING_SIZE,
            DISCARD_FRAME_WHEN_CRYPTOR_NOT_READY,
        )
        // The key is stored under this identity at keyIndex, which defaults to 0.
        provider.setKey(transportKey, participantIdentity, keyIndex)
        return provider
    }

    /**
     * The call's key provider with both parties' keys registered, each under its
     * own identity.
     *
     * @param myTransportKey this side's transport key.
     * @param peerTransportKey the peer's transport key.
     * @param keyIndex the key index both keys are registered under.
     */
    fun forCall(
        appContext: Context,
        myTransportKey: String,
        myIdentity: String,
        peerTransportKey: String,
        peerIdentity: String,
        keyIndex: Int = 0,
    ): KeyProvider {
        // Both keys are validated before LiveKit is initialised. A bad peer key therefore fails
        // the call with nothing built, and the message labels which key was wrong.
        for ((label, key) in listOf("my" to myTransportKey, "peer" to peerTransportKey)) {
            require(key.length == 32) {
                "the $label transport key must be 32 hex characters, got ${key.length}"
            }
            require(key == key.lowercase()) {
                "the $label transport key must be lower-case hex"
            }
        }
        // Both keys share one keyIndex, so only the two identities keep them apart in the
        // provider.
        require(myIdentity != peerIdentity) {
            "a call's two parties cannot share an identity"
        }
        LiveKit.init(appContext)
        val provider = BaseKeyProvider(
            RATCHET_SALT,
            MAGIC_BYTES,
            RATCHET_WINDOW_SIZE,
            false,
            FAILURE_TOLERANCE,
            KEY_RING_SIZE,
            DISCARD_FRAME_WHEN_CRYPTOR_NOT_READY,
        )
        // Each party's key is set under its own identity. Calling forCall twice builds a fresh
        // provider rather than adding to an earlier one.
        provider.setKey(myTransportKey, myIdentity, keyIndex)
        provider.setKey(peerTransportKey, peerIdentity, keyIndex)
        return provider
    }
}
