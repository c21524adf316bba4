package com.minotia.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the exact wakeup armed by [SessionAlarm] and re-arms the next one
 * before anything else.
 */
class SessionAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions are ignored and nothing is re-armed.
        if (intent?.action != SessionAlarm.ACTION_SESSION_TICK) return
        // Re-arming comes first, so the next tick is scheduled even if what follows throws.
        SessionAlarm.arm(context, SESSION_TICK_INTERVAL_MILLIS)
        // A fire with no session registered means the alarm outlived
        // stopTicking(), which cancels it.
        if (!SessionWakeups.onAlarm()) {
            SessionTrace.record(
                SessionTrace.Area.POWER,
                "exact alarm fired with NO session registered — the alarm outlived " +
                    "stopTicking(), which cancels it",
            )
        }
    }

    companion object {
        // Re-arm interval between session ticks: 15 s.
        const val SESSION_TICK_INTERVAL_MILLIS: Long = 15_000
    }
}
