package com.minotia.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the exact wakeup armed by [SessionAlarm] and re-arms the next one
 * while a session is registered.
 */
class SessionAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions are ignored and nothing is re-armed.
        if (intent?.action != SessionAlarm.ACTION_SESSION_TICK) return
        // Re-arming happens in finally, so the next tick is scheduled even if onAlarm() throws,
        // but only while a session is registered.
        var registered = true
        try {
            registered = SessionWakeups.onAlarm()
        } finally {
            if (registered) SessionAlarm.arm(context, SESSION_TICK_INTERVAL_MILLIS)
        }
        // A fire with no session registered means the alarm outlived
        // stopTicking(), which cancels it.
        if (!registered) {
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
