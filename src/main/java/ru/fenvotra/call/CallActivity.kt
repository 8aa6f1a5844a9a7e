package ru.fenvotra.call

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.util.Rational
import java.lang.ref.WeakReference

/**
 * Bridges display-lifecycle hooks between the Activity and the incoming-call UI:
 *
 * – Lock-screen / keyguard display: while a call is ringing the Activity is switched to
 *   `showWhenLocked` + `turnScreenOn` so the call screen appears on top of the lock screen;
 *   [releaseLockScreen] switches those flags off again.
 *
 * – Android Picture-in-Picture: a call minimised from the app enters a floating window instead of
 *   sending the user home. Toggled via [setPip].
 */
object CallActivity {
    /** Weak ref to the current Activity. */
    var activity: WeakReference<Activity>? = null

    /** Whether PiP was requested. */
    var pipEnabled: Boolean = false

    /**
     * Treat the launcher Activity as the call surface only while a call is ringing. Called for the
     * launch intent and every new intent that carries a call uuid.
     */
    fun handle(intent: Intent?) {
        val uuid = intent?.getStringExtra(CallNotifications.EXTRA_UUID) ?: return
        // The weak reference may already be cleared. The answer is still recorded, but the ringing
        // notification is then not cancelled here.
        val activity = activity?.get()
        // The user tapped Accept on the incoming-call notification: stop the ringing notification
        // and mark the call answered.
        if (intent.action == CallNotifications.ACTION_ANSWER) {
            activity?.let { CallNotifications.cancel(it, uuid) } // stop the ringing notification
            CallStore.answered(uuid)
            // Reset the action so the same intent isn't treated as an answer again.
            intent.action = Intent.ACTION_MAIN
        }
        // ACTION_ANSWER is recorded above even for a uuid that is not in CallStore.calls. Only the
        // lock-screen flags depend on the call being present.
        if (uuid !in CallStore.calls) return // no such call — keep normal lock behaviour
        // A call is active: make the activity appear over a locked keyguard immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Only available from API 27. On older versions a ringing call gets no lock-screen
            // flags from here.
            activity?.setShowWhenLocked(true)
            activity?.setTurnScreenOn(true)
        }
    }

    /** Drop the lock-screen / turn-screen-on flags. */
    fun releaseLockScreen() {
        val act = activity?.get()
        if (act != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Posted to the UI thread because callers may run on any thread, and window flags must
            // be changed on the main thread.
            act.runOnUiThread {
                act.setShowWhenLocked(false)
                act.setTurnScreenOn(false)
            }
        }
    }

    /** Toggle Android Picture-in-Picture for the activity. */
    fun setPip(enabled: Boolean) {
        // Stored even when there is no activity or the API is too old, because onUserLeaveHint
        // reads this flag on API below 31.
        pipEnabled = enabled
        val act = activity?.get()
        // setAutoEnterEnabled exists only from API 31. Older versions enter PiP manually in
        // CallActivityListener.onUserLeaveHint.
        if (act == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        act.runOnUiThread {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAutoEnterEnabled(enabled) // auto-enter PiP on user-leave-hint (API 31+)
                    .setAspectRatio(Rational(9, 16))
                    .build()
                act.setPictureInPictureParams(params)
            } catch (e: IllegalStateException) {
                /* The params were rejected — non-fatal. */
            }
        }
    }
}
