/*
 * Starts React Native for the app: the host is built lazily from the autolinked package list, the
 * release level is set before React Native loads, and Expo modules receive application-create and
 * configuration-change events.
 */
package ru.fenvotra.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, when applicationContext is already available.
   */
  override val reactHost: ReactHost by
      lazy {
            ExpoReactHostFactory.getDefaultReactHost(this.applicationContext, PackageList(this).packages)
          }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
          try {
            // "stable" uppercases to "STABLE"; a name with no matching enum constant falls back to
            // STABLE.
            ReleaseLevel.valueOf("stable".uppercase())
          } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
          }
    // Runs after releaseLevel is assigned.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
