package ru.fenvotra.call

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

/**
 * Observes the Activity lifecycle: keeps [CallActivity] pointed at the current Activity, passes
 * intents on to it, and gates PiP entry on [CallActivity.pipEnabled].
 */
class CallActivityListener : ReactActivityLifecycleListener {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // A weak reference keeps the singleton from holding a destroyed Activity in memory.
        CallActivity.activity = WeakReference(activity)
        // Cold start from a notification action / full-screen call notification carrying a call uuid.
        CallActivity.handle(activity.intent)
    }

    override fun onResume(activity: Activity) {
        // Refreshed on resume so CallActivity follows a recreated Activity, not a stale instance.
        CallActivity.activity = WeakReference(activity)
    }

    override fun onNewIntent(intent: Intent): Boolean {
        CallActivity.handle(intent) // a notification action / tap re-delivered while we're alive
        // Returning false leaves the intent unconsumed, so other listeners and React Native still
        // receive it.
        return false                // don't consume — let React Native handle the intent too
    }

    /** Home pressed while PiP is enabled → enter PiP (before API 31; API 31+ auto-enters). */
    override fun onUserLeaveHint(activity: Activity) {
        // Nothing happens unless setPip(true) was called beforehand.
        if (!CallActivity.pipEnabled) return
        // The explicit call is needed only below API 31. From API 31 the auto-enter params set in
        // CallActivity.setPip take over.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                activity.enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build()
                )
            } catch (e: IllegalStateException) {
                /* PiP not available — stay in normal background. */
            }
        }
        // API 31+ is handled by setAutoEnterEnabled on the PiP params themselves.
    }
}
