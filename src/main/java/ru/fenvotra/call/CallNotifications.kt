package ru.fenvotra.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Builds the call notifications that make a call feel like the pushes of a real app.
 *
 * Three keys to an instant ring:
 *  • CallStyle.forIncomingCall — a heads-up notification with Accept / Decline buttons;
 *  • setFullScreenIntent — on a locked / idle device the whole call screen pops up at once;
 *  • a loud, visibility=PUBLIC channel with its own ringtone and vibration pattern.
 */
object CallNotifications {
    const val CHANNEL_CALLS = "calls"
    const val CHANNEL_ONGOING = "calls-ongoing"

    const val ACTION_ANSWER = "ru.fenvotra.call.ANSWER"
    const val ACTION_DECLINE = "ru.fenvotra.call.DECLINE"
    const val ACTION_HANGUP = "ru.fenvotra.call.HANGUP"
    const val EXTRA_UUID = "fenvotraCallUuid"

    /** Per-call notification id derived from the uuid. */
    fun notificationId(uuid: String): Int = (uuid.hashCode() and 0xFFF) + 7000

    /**
     * Create both notification channels if they don't exist yet. Safe to call repeatedly.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)

        // The incoming-call channel. HIGH importance → heads-up + a ringtone that actually rings.
        if (manager.getNotificationChannel(CHANNEL_CALLS) == null) {
            val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val channel = NotificationChannel(CHANNEL_CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Входящие звонки коллег, встречи и звонки с сайта"
                setSound(ring, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                enableVibration(true)
                // No initial delay, then three 800 ms buzzes separated by 600 ms pauses.
                vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC // show caller ON the lock screen
            }
            manager.createNotificationChannel(channel)
        }

        // The ongoing-call channel (low importance: no sound/heads-up, just the persistent "в звонке" chip).
        if (manager.getNotificationChannel(CHANNEL_ONGOING) == null) {
            val channel = NotificationChannel(
                CHANNEL_ONGOING, "Идущий звонок", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Пока идёт разговор — вернуться в звонок или завершить"
                setSound(null, null)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /** Intent that opens the app's launcher activity, optionally carrying a call uuid + action. */
    fun appIntent(context: Context, action: String?, uuid: String?): PendingIntent {
        // This throws if the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .apply {
                if (action != null) this.action = action
                if (uuid != null) putExtra(EXTRA_UUID, uuid)
                // With SINGLE_TOP and REORDER_TO_FRONT, a running activity receives onNewIntent
                // instead of a new instance being created.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
        // Each action/uuid pair gets its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite another button's extras. Sums can overflow and wrap, and different pairs can
        // collide.
        val requestCode = (action ?: "open").hashCode() + (uuid?.hashCode() ?: 0)
        return PendingIntent.getActivity(
            context, requestCode, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** A PendingIntent that delivers to [CallActionReceiver] for the Decline/Hang-up buttons. */
    fun broadcast(context: Context, action: String, uuid: String): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_UUID, uuid)
        }
        // The request code mixes action and uuid, so Decline and Hang-up for the same call stay
        // separate PendingIntents.
        return PendingIntent.getBroadcast(
            context, action.hashCode() + uuid.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Post (or replace) the full-screen incoming-call notification. */
    fun showIncoming(context: Context, call: CallStore.Call) {
        // The channel must exist before notifying, otherwise the post is dropped on API 26+.
        ensureChannels(context)
        val caller = Person.Builder().setName(call.callerName).setImportant(true).build()

        // Tapping Accept opens the app with ACTION_ANSWER: CallActivity marks the call answered,
        // the notification is dismissed, and on a locked phone the activity opens over the keyguard.
        val answerIntent = appIntent(context, ACTION_ANSWER, call.uuid)
        val declineIntent = broadcast(context, ACTION_DECLINE, call.uuid)

        val sub = when (call.source) {
            "meeting" -> "Зовёт на встречу" + (call.title?.let { " · $it" } ?: "")
            "site" -> "Звонок с сайта"
            else -> if (call.video) "Видеозвонок" else "Звонок"
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(call.callerName)
            .setContentText(sub)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)                  // can't be swiped away by accident
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Full-screen intent → on a locked/idle device the call UI pops up over everything.
            .setFullScreenIntent(appIntent(context, null, call.uuid), true)
            .setContentIntent(appIntent(context, null, call.uuid))
            .setTimeoutAfter(50_000) // auto-dismiss after 50 seconds
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent)
                    .setIsVideo(call.video)
            )
            .build()

        try {
            // Reposting with the same id replaces the existing notification instead of adding a
            // second one.
            NotificationManagerCompat.from(context).notify(notificationId(call.uuid), notification)
        } catch (e: SecurityException) {
            /* Notification permission revoked — nothing to post. */
        }
    }

    /** Remove the ringing notification for a call. */
    fun cancel(context: Context, uuid: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(uuid))
    }

    /** Build (but don't post) the persistent "call in progress" notification — used by [CallService]. */
    fun ongoing(context: Context, call: CallStore.Call): Notification {
        ensureChannels(context)
        val caller = Person.Builder().setName(call.callerName).build()
        return NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(call.callerName)
            .setContentText(if (call.video) "Идёт видеозвонок" else "Идёт звонок")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setContentIntent(appIntent(context, null, call.uuid)) // tap returns to the app
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    caller, broadcast(context, ACTION_HANGUP, call.uuid)
                ).setIsVideo(call.video)
            )
            .build()
    }
}
