package com.minotia.android.ui

import androidx.compose.runtime.Composable
import com.minotia.android.service.AudioSnapshot
import com.minotia.android.ui.session.AudioSessionClient

/**
 * Named instrument composables. Each one currently renders nothing.
 */
internal object Instruments {

    @Composable
    fun GroupListLoadFailure() = Unit

    /**
     * Callers pass a non-null live snapshot while the second snapshot and the client may be null,
     * so no bound session is required.
     */
    @Composable
    fun FloorLiveSection(
        live: AudioSnapshot,
        snapshot: AudioSnapshot?,
        client: AudioSessionClient?,
    ) = Unit

    @Composable
    fun FloorAlwaysReachable(client: AudioSessionClient?) = Unit

    @Composable
    fun SaveTraceAction(client: AudioSessionClient?) = Unit

    @Composable
    fun ReadinessBitrateMode() = Unit

    @Composable
    fun ReadinessProbeAndExports(client: AudioSessionClient?) = Unit

    @Composable
    fun ReadinessGateCensus() = Unit

}
