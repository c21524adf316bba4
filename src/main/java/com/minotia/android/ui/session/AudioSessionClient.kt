package com.minotia.android.ui.session

import android.os.RemoteException
import com.minotia.android.service.AudioSnapshot
import com.minotia.android.service.IAudioSession
import com.minotia.android.service.IAudioSessionListener
import com.minotia.android.service.ProcessVintageAudit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A binder client for the `:audio` process behind the [IAudioSession] service.
 *
 * It holds an AIDL client handle and mirrors the snapshot the service pushes. All methods delegate
 * to the service. A dead `:audio` process degrades the UI instead of crashing it: remote failures
 * are swallowed.
 */
class AudioSessionClient(private val session: IAudioSession) {
    /**
     * Until the first push or pull succeeds, observers see a default-constructed snapshot.
     */
    private val _snapshots = MutableStateFlow(AudioSnapshot())

    /** The most recent decoded snapshot pushed by `:audio`. Observe this from the UI process. */
    val snapshots: StateFlow<AudioSnapshot> = _snapshots.asStateFlow()

    /** Decode an incoming snapshot; ignore one that fails to parse rather than killing the client. */
    private val listener = object : IAudioSessionListener.Stub() {
        override fun onSnapshot(encodedSnapshot: String?) {
            // A null payload is ignored and the current snapshot stays published.
            encodedSnapshot ?: return
            // A payload that fails to decode is neither audited nor published; the previous value
            // stays.
            runCatching { AudioSnapshot.decode(encodedSnapshot) }.onSuccess {
                noteVintage(it)
                _snapshots.value = it
            }
        }
    }

    // Record the `:audio` process's pid, start time, package update time and version from this snapshot.
    private fun noteVintage(snapshot: AudioSnapshot) {
        ProcessVintageAudit.recordFromSnapshot(
            snapshot.audioProcessPid,
            snapshot.audioProcessStartedAt,
            snapshot.audioPackageUpdatedAt,
            snapshot.audioVersionName,
        )
    }

    /** Attach to `:audio`: receive pushed snapshots and take an initial one. Call after binding. */
    fun start() {
        // Registering before the first pull means a snapshot pushed after the pull is still
        // received. A failed registration still lets the pull run.
        runCatching { session.addListener(listener) }
        refresh()
    }

    /** Detach from `:audio`. */
    fun stop() {
        runCatching { session.removeListener(listener) }
    }

    /** Pull a snapshot right now. Does nothing if the binder is gone or the snapshot can't be decoded. */
    fun refresh() {
        // A null answer from the service is treated the same as a failed call.
        val encoded = ask(session::snapshot) ?: return
        runCatching { AudioSnapshot.decode(encoded) }.onSuccess {
            noteVintage(it)
            _snapshots.value = it
        }
    }

    /**
     * These return Unit even when the call was dropped, so callers cannot tell whether the service
     * received it.
     */
    fun requestFloor() = quietly { session.requestFloor() }
    fun releaseFloor() = quietly { session.releaseFloor() }
    fun stopTransmittingNow() = quietly { session.stopTransmittingNow() }

    fun placeCall(peerId: String) = quietly { session.placeCall(peerId) }
    fun placeVideoCall(peerId: String) = quietly { session.placeVideoCall(peerId) }
    fun acceptCall() = quietly { session.acceptCall() }
    fun declineCall() = quietly { session.declineCall() }
    fun endCall() = quietly { session.endCall() }

    fun setWatchedGroup(groupId: String?, appInForeground: Boolean) =
        quietly { session.setWatchedGroup(groupId, appInForeground) }

    /** Tell the service that the token was renewed. */
    fun notifyTokenRenewed() = quietly { session.tokenRenewed() }

    /** Diagnostic requests answered by `:audio`. Null if the call fails. */
    fun saveTransmitReport(): String? = ask(session::saveTransmitReport)
    fun saveLoopbackRecording(): String? = ask(session::saveLoopbackRecording)
    fun exportTrace(): String? = ask(session::exportTrace)
    fun exportSessionLog(): String? = ask(session::exportSessionLog)

    /** Run a one-shot call, swallowing a dead-process [RemoteException] so the UI degrades cleanly. */
    private inline fun quietly(block: () -> Unit) {
        // Only RemoteException is caught here; any other exception thrown by the call reaches the
        // caller.
        try {
            block()
        } catch (e: RemoteException) {
            // The :audio process is gone. The call is dropped rather than crashing the UI.
        }
    }

    /** Run a one-shot call that returns a value, or null if the `:audio` process is gone. */
    private inline fun <T> ask(block: () -> T?): T? =
        try {
            block()
        } catch (e: RemoteException) {
            null
        }
}
