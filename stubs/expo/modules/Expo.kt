// Stand-in for Expo's Android runtime (Gradle-only sources for phones; see
// com/facebook/react/ReactNative.kt). It creates the host from the app's packages and hands the
// activity's lifecycle to the packages' ReactActivityLifecycleListeners.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** Expo's package: the modules and packages that autolinking found. */
class ExpoModulesPackage(val modules: List<Class<out Module>>, val packages: List<Package>) : ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

/** Expo forwards these to the packages' application listeners; this app's packages have none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  // Made on first use: the activity has no application yet while it is constructed.
  private val listeners by lazy {
    reactHost.appContext.packages.flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  override val reactHost: ReactHost
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onResume() {
    delegate.onResume()
    listeners.forEach { it.onResume(activity) }
  }

  override fun onNewIntent(intent: Intent): Boolean =
    listeners.fold(false) { handled, listener -> listener.onNewIntent(intent) || handled } ||
      delegate.onNewIntent(intent)

  override fun onUserLeaveHint() {
    listeners.forEach { it.onUserLeaveHint(activity) }
    delegate.onUserLeaveHint()
  }

  override fun onBackPressed(): Boolean =
    listeners.fold(false) { handled, listener -> listener.onBackPressed() || handled } ||
      delegate.onBackPressed()
}
