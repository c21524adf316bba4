/*
 * Binds the audio-process service for as long as the composition keeps the same context, and
 * exposes the result as a SessionBinding. On connect, the binder is wrapped in an
 * AudioSessionClient that is started and published. On disposal, the client is stopped, the
 * service unbound and the state cleared. Every connection transition is recorded into one
 * process-wide health flow, which all callers share.
 */
package com.minotia.android.ui.session

import android.content.Intent
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.minotia.android.service.AudioProcessEvent
import com.minotia.android.service.AudioProcessHealth
import com.minotia.android.service.IAudioSession
import com.minotia.android.service.PttSessionService
import com.minotia.android.service.applyAudioProcessEvent
import kotlinx.coroutines.flow.MutableStateFlow

/** Audio-process health as observed through the service binding. */
private val processHealth = MutableStateFlow(AudioProcessHealth())

/** Applies one process/binding transition to the observable UI-process health state. */
internal fun recordAudioProcessEvent(event: AudioProcessEvent) {
    // Timestamps use elapsedRealtime, which is monotonic and keeps counting through sleep, so
    // wall-clock changes cannot distort health timing.
    processHealth.value = applyAudioProcessEvent(processHealth.value, event, SystemClock.elapsedRealtime())
}

/**
 * Binds the UI process to the audio-process AIDL session contract.
 *
 * Callback/state handling stays in [AudioSessionClient]; this composable only owns the Android
 * service binding and its lifetime.
 */
@Composable
fun rememberSessionBinding(): SessionBinding {
    val context = LocalContext.current
    // Held in Compose state so writes from the ServiceConnection callbacks trigger recomposition
    // of the caller.
    val sessionState = remember { mutableStateOf<AudioSessionClient?>(null) }
    val acceptedState = remember { mutableStateOf(false) }
    // processHealth is top-level, so it outlives this composable and every caller observes the
    // same value.
    val processHealthState = processHealth.collectAsState()
    // Keyed on context: a new context disposes this binding and binds afresh.
    DisposableEffect(context) {
        // Local to this effect, so onDispose stops only the client this binding created.
        var boundClient: AudioSessionClient? = null
        val connection =
            object : ServiceConnection {
                override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
                    // A null binder or a throwing conversion is recorded as DIED, and nothing is
                    // published.
                    val binder = runCatching { IAudioSession.Stub.asInterface(service) }.getOrNull()
                    if (binder == null) {
                        recordAudioProcessEvent(AudioProcessEvent.DIED)
                        return
                    }
                    val client = AudioSessionClient(binder)
                    // Started before it is published, so readers of session never see an unstarted
                    // client.
                    client.start()
                    boundClient = client
                    sessionState.value = client
                    recordAudioProcessEvent(AudioProcessEvent.CONNECTED)
                }

                override fun onServiceDisconnected(componentName: ComponentName?) {
                    boundClient = null
                    sessionState.value = null
                    recordAudioProcessEvent(AudioProcessEvent.DIED)
                }

                override fun onBindingDied(componentName: ComponentName?) {
                    boundClient = null
                    sessionState.value = null
                    recordAudioProcessEvent(AudioProcessEvent.DIED)
                }

                // Unlike the other callbacks, this records no health event.
                override fun onNullBinding(componentName: ComponentName?) {
                    boundClient = null
                    sessionState.value = null
                }
            }
        val accepted =
            runCatching {
                    // With flags 0 (no BIND_AUTO_CREATE) the bind connects only once the service
                    // is running; a false result or an exception leaves bindAccepted false.
                    context.bindService(
                        Intent(context, PttSessionService.serviceClass()),
                        connection,
                        0,
                    )
                }
                .getOrDefault(false)
        acceptedState.value = accepted
        onDispose {
            // Stopped before unbinding so the client finishes while its binder is still held.
            boundClient?.stop()
            boundClient = null
            // A refused bind is unbound too, as the platform requires; unbinding an unregistered
            // connection throws, which runCatching absorbs.
            runCatching { context.unbindService(connection) }
            sessionState.value = null
            acceptedState.value = false
            // RELEASED marks a deliberate teardown, which is distinct from DIED.
            recordAudioProcessEvent(AudioProcessEvent.RELEASED)
        }
    }
    return SessionBinding(
        session = sessionState.value,
        bindAccepted = acceptedState.value,
        health = processHealthState.value,
    )
}

/** Convenience wrapper returning only the bound session, or null. */
@Composable public fun rememberAudioSession(): AudioSessionClient? = rememberSessionBinding().session
