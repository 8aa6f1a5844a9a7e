package ru.fenvotra.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps an in-progress call alive in the background and shows the
 * [CallNotifications.ongoing] notification with system call controls.
 */
class CallService : Service() {
    companion object {
        /**
         * Lies outside the 7000..11095 range of notificationId, so it never replaces a ringing
         * notification.
         */
        private const val ONGOING_ID = 6999

        fun start(context: Context, uuid: String) {
            val intent = Intent(context, CallService::class.java).putExtra(CallNotifications.EXTRA_UUID, uuid)
            // Started as a foreground service, so onStartCommand is expected to reach
            // startForeground promptly.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uuid = intent?.getStringExtra(CallNotifications.EXTRA_UUID)
        val call = uuid?.let { CallStore.calls[it] }
        // A missing uuid or an unknown call stops the service without ever going foreground.
        if (call == null) {
            // Nothing to keep alive — shut down cleanly (not crash).
            stopSelf()
            return START_NOT_STICKY
        }
        // Phone-call + microphone types, plus camera for video calls.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                // The if expression is the last operand of the or-chain. Audio-only calls add 0,
                // so the camera type is only requested for video.
                if (call.video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        } else 0
        // If the combined types are refused, the phone-call type is tried alone. If that also
        // fails, the service stops itself.
        try {
            ServiceCompat.startForeground(this, ONGOING_ID, CallNotifications.ongoing(this, call), type)
        } catch (e: Exception) {
            /* The requested types were refused — fall back to the phone-call type alone. */
            try {
                ServiceCompat.startForeground(
                    this,
                    ONGOING_ID,
                    CallNotifications.ongoing(this, call),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                    else 0,
                )
            } catch (e: Exception) {
                stopSelf()
            }
        }
        // NOT_STICKY so the system doesn't restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The user swiped the app away → end any live calls.
        for (uuid in synchronized(CallStore.calls) { CallStore.calls.keys.toList() }) {
            CallStore.ended(uuid, "hangup")
        }
        stopSelf()
    }
}
