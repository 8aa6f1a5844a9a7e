// Stand-in for React Native's Android runtime, which ships as native code for phones and can't run
// on this JVM. It runs no JavaScript and draws nothing: the ReactHost carries Expo's module
// registry (appContext), through which a caller plays JavaScript's part.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val appContext = AppContext(context, packages.filterIsInstance<ExpoModulesPackage>())

  /** The component that the activity shows (React Native would render it). */
  var mainComponentName: String? = null
    private set

  fun loadApp(activity: Activity, mainComponentName: String?) {
    this.mainComponentName = mainComponentName
    onHostResume(activity)
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
  }

  fun onNewIntent(intent: Intent) = appContext.onNewIntent(intent)
}

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
  open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.loadApp(activity, mainComponentName)

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onNewIntent(intent: Intent): Boolean {
    reactHost.onNewIntent(intent)
    return true
  }

  open fun onUserLeaveHint() {}

  /** JavaScript has no back handler here, so the activity's default runs. */
  open fun onBackPressed(): Boolean {
    activity.invokeDefaultOnBackPressed()
    return true
  }
}

object ReactNativeApplicationEntryPoint {
  /** React Native would load its native libraries here; the stand-in has none. */
  fun loadReactNative(context: Context) {}
}
