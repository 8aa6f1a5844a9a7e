/*
 * Registers an Expo package that attaches a CallActivityListener to the React activity's
 * lifecycle.
 */
package ru.fenvotra.call

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class FenvotraCallPackage : Package {
  /**
   * Each call creates a new listener and ignores the activity context.
   */
  override fun createReactActivityLifecycleListeners(activityContext: Context):
    List<ReactActivityLifecycleListener> = listOf(CallActivityListener())
}
