package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import ru.fenvotra.call.FenvotraCallModule
import ru.fenvotra.call.FenvotraCallPackage
import ru.fenvotra.share.FenvotraShareModule

/**
 * The app's native parts, as autolinking lists them: Expo's package with the app's own modules
 * and packages.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(
      ExpoModulesPackage(
        listOf(FenvotraCallModule::class.java, FenvotraShareModule::class.java),
        listOf(FenvotraCallPackage()),
      )
    )
}
