// Stand-in for Expo's splash screen (see ../Expo.kt): the stand-in draws nothing, so there is no
// splash screen to attach.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
