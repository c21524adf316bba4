package com.minotia.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.minotia.android.MainActivity
import com.minotia.android.R

/**
 * Notification plumbing for [PttSessionService]: the two channels and the notifications posted on them.
 *
 * [SESSION_CHANNEL_ID] is the quiet channel for the ongoing session notification; [INCOMING_CHANNEL_ID]
 * is the high-importance channel, used for the session-expired alert.
 */
object SessionNotifications {

    /** Low-importance channel for the ongoing session notification. */
    const val SESSION_CHANNEL_ID: String = "ptt_session"

    /** High-importance channel with vibration. */
    const val INCOMING_CHANNEL_ID: String = "ptt_incoming"

    /** Id of the session-expired notification. */
    const val SESSION_EXPIRED_NOTIFICATION_ID: Int = 4202

    /** Id of the ongoing session notification. */
    const val SESSION_NOTIFICATION_ID: Int = 4201

    /** Creates both channels. */
    fun ensureChannels(context: Context) {
        // Without a NotificationManager, nothing is created and nothing is reported.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Calling this again for an existing id is harmless, but the platform keeps a channel's
        // importance, sound and vibration once created, so changing them here won't reach existing
        // installs.
        manager.createNotificationChannel(
            NotificationChannel(
                SESSION_CHANNEL_ID,
                context.getString(R.string.ptt_channel_session_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.ptt_channel_session_description)
                setShowBadge(false)
                enableVibration(false)
                // Removing the sound keeps the ongoing notification silent even when it is
                // re-posted.
                setSound(null, null)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                INCOMING_CHANNEL_ID,
                context.getString(R.string.ptt_channel_incoming_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.ptt_channel_incoming_description)
                enableVibration(true)
            },
        )
    }

    /**
     * Posts the "session lost" notification, which opens the app when tapped.
     * A failure to post is ignored.
     */
    fun postSessionExpired(context: Context) {
        // Channels are created first because this can run when the session notification has never
        // been posted.
        ensureChannels(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct; with a matching code
        // and equal intent the platform would hand back the same PendingIntent.
        val openApp = PendingIntent.getActivity(
            context,
            2,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The high-importance channel makes this alert vibrate, unlike the quiet session
        // notification.
        val notification = Notification.Builder(context, INCOMING_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.ptt_session_expired_title))
            .setContentText(context.getString(R.string.ptt_session_expired_body))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        // Its id differs from the ongoing notification's, so the alert never replaces it; a
        // failure to post, such as a denied permission, is dropped.
        runCatching { manager.notify(SESSION_EXPIRED_NOTIFICATION_ID, notification) }
    }

    /** The ongoing "you are on `group`" notification; tapping opens the app, and it has a Leave action. */
    fun sessionNotification(
        context: Context,
        groupTitle: String,
        stateLine: String,
    ): Notification {
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            pendingFlags,
        )
        // Tapping Leave delivers this action to the service instead of opening any screen.
        val leave = PendingIntent.getService(
            context,
            1,
            Intent(context, PttSessionService.serviceClass())
                .setAction("com.minotia.android.action.LEAVE_GROUP"),
            pendingFlags,
        )
        return Notification.Builder(context, SESSION_CHANNEL_ID)
            .setContentTitle(groupTitle)
            .setContentText(stateLine)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(
                Notification.Action.Builder(
                    null,
                    context.getString(R.string.ptt_notification_leave),
                    leave,
                ).build(),
            )
            .build()
    }
}
