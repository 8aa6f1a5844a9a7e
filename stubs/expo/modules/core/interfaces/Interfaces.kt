// Stand-in for Expo's package interfaces (see ../../Expo.kt).
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity) {}

  /** True when the intent is consumed. */
  fun onNewIntent(intent: Intent): Boolean = false

  fun onUserLeaveHint(activity: Activity) {}

  /** True when back is consumed. */
  fun onBackPressed(): Boolean = false
}
