package ru.fenvotra.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Decline on the incoming-call notification and Hang-up on the ongoing one: the call ends as
 * endCall ends it, and JS hears "end" with the reason.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val uuid = intent.getStringExtra(CallNotifications.EXTRA_UUID) ?: return
        val reason = when (intent.action) {
            CallNotifications.ACTION_DECLINE -> "decline"
            CallNotifications.ACTION_HANGUP -> "hangup"
            else -> return
        }
        CallNotifications.cancel(context, uuid)
        CallStore.ended(uuid, reason)
        if (CallStore.noneAnswered()) CallService.stop(context)
        CallActivity.releaseLockScreen()
        CallActivity.setPip(false)
    }
}
