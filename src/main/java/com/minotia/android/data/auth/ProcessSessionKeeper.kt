/*
 * Once per main process, launches an AuthSessionKeeper fed by the auth manager's token info and a
 * refresh through the token supply, then watches the default network. A returning network clears a
 * transient backoff in RefreshGate and nudges the keeper, and the start is logged to SessionTrace.
 */
package com.minotia.android.data.auth

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import com.minotia.android.data.AppGraph
import com.minotia.android.service.CurrentProcess
import com.minotia.android.service.SessionTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ProcessSessionKeeper {

    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the work runs on the IO
     * dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var started = false

    fun start(app: Application) {
        // Other processes return before the flag is touched, so a later call from the main process
        // can still start.
        if (!CurrentProcess.isMain(app)) return
        // The check and the set share one lock, so two concurrent calls cannot both launch a
        // keeper.
        synchronized(this) {
            if (started) return
            started = true
        }

        val manager = AppGraph.authManager(app)
        scope.launch {
            AuthSessionKeeper(
                { manager.currentTokenInfo() },
                {
                    val supply = AppGraph.tokenSupply(app)
                    // A null refresh result becomes an exception instead of being passed on.
                    supply.refresh() ?: error("the owning supply answered a refresh with null")
                },
            ).run()
        }
        watchNetwork(app)
        SessionTrace.record(
            SessionTrace.Area.SESSION,
            "session keeper started for the life of the main process (refreshes before expiry; on failure retries on RefreshGate's clock, for ever)",
        )
    }

    // Best-effort; when the network returns, a transient retry becomes due now instead of waiting out
    // its backoff, and the session keeper is nudged.
    private fun watchNetwork(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        // A failed registration is swallowed, and the keeper still runs without the callback.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    RefreshGate.networkReturned()
                    AuthSessionKeeper.nudge()
                }
            })
        }
    }
}
