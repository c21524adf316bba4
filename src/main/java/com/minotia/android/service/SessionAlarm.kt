package com.minotia.android.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * Arms and cancels the exact-wakeup alarm that keeps the session tick coming
 * through Doze.
 */
internal object SessionAlarm {
    const val ACTION_SESSION_TICK = "com.minotia.android.action.SESSION_TICK"

    /**
     * arm and cancel must build the same PendingIntent (receiver, action, this code); changing any
     * one leaves an already-armed alarm uncancellable.
     */
    private const val REQUEST_CODE = 23261

    /** Exact-alarm gating only exists from API 31; below that this is `true`. */
    fun canScheduleExact(context: Context): Boolean {
        // No AlarmManager reads as not allowed.
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A throw reads as not allowed.
            runCatching { am.canScheduleExactAlarms() }.getOrDefault(false)
        } else {
            true
        }
    }

    /**
     * Arms the next tick to fire `afterMillis` from now (elapsed realtime).
     * Reports the mechanism it armed; a throw degrades to the coroutine loop,
     * it does not end the session.
     */
    fun arm(context: Context, afterMillis: Long): TickMechanism {
        val am = context.getSystemService(AlarmManager::class.java)
            ?: return TickMechanism.COROUTINE
        // Uses the same rule as tickMechanism, so what is reported matches what was armed.
        if (tickMechanism(canScheduleExact(context)) != TickMechanism.EXACT_ALARM) {
            return TickMechanism.COROUTINE
        }
        // Elapsed realtime counts time asleep and ignores wall-clock changes.
        val triggerAt = SystemClock.elapsedRealtime() + afterMillis
        return runCatching {
            // A one-shot alarm that may fire in Doze; the receiver re-arms it on each fire.
            am.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent(context),
            )
            TickMechanism.EXACT_ALARM
        }.getOrDefault(TickMechanism.COROUTINE)
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        runCatching { am.cancel(pendingIntent(context)) }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context.applicationContext, SessionAlarmReceiver::class.java)
            .setAction(ACTION_SESSION_TICK)
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent, so re-arming replaces the
        // pending alarm instead of adding a second one.
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
