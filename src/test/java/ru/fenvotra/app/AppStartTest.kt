package ru.fenvotra.app

import android.app.NotificationManager
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.fenvotra.call.CallActivity
import ru.fenvotra.call.CallStore

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * A getter rather than a stored value, so each test reads the application Robolectric created
   * for that test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val notifications get() = app.getSystemService(NotificationManager::class.java)

  @Before
  fun reset() {
    CallStore.calls.clear()
    CallStore.emit = null
    CallActivity.activity = null
  }

  @Test
  fun appStartsAndActivityLifecycleReachesCallListener() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("main", app.reactHost.mainComponentName)
    assertSame(activity, app.reactHost.appContext.currentActivity)
    assertSame(activity, CallActivity.activity?.get())
  }

  @Test
  fun backAtRootMovesTaskToBackOnlyUpToApi30() {
    val sdk = Build.VERSION.SDK_INT
    val modern = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At the default SDK, back at the root finishes the activity and leaves the task where it is.
    modern.onBackPressed()
    assertFalse(shadowOf(modern).isTaskMovedToBack)
    assertTrue(modern.isFinishing)
    // `SDK_INT` is a global static field, so the `finally` block restores it; otherwise later
    // tests would run as API 30.
    try {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun eventsReachJavaScriptOnlyWhileItObserves() {
    val js = app.reactHost.appContext
    val heard = ArrayList<Any?>()
    val listener: (Any?) -> Unit = { heard += it }
    // With no listener yet, `sendEvent` finds no list for "incoming" and drops the event. Id "3",
    // sent after removal, is dropped too, so only "2" is heard.
    js.callFunction("FenvotraCall", "reportIncoming", mapOf("id" to "1"))
    js.addListener("FenvotraCall", "incoming", listener)
    js.callFunction("FenvotraCall", "reportIncoming", mapOf("id" to "2"))
    js.removeListener("FenvotraCall", "incoming", listener)
    js.callFunction("FenvotraCall", "reportIncoming", mapOf("id" to "3"))
    assertEquals(listOf("2"), heard.map { (it as android.os.Bundle).getString("id") })
    // Removing the last listener makes `AppContext` run `OnStopObserving`, and the test expects
    // the module's emitter to be cleared then.
    assertNull(CallStore.emit)
  }

  @Test
  fun notificationChannelsExistOnceCallModuleIsCreated() {
    // Reading `reactHost` on the next line creates the host, and `AppContext`'s `init` runs every
    // module's `OnCreate`. The channels must be absent before that and present after it.
    assertNull(notifications.getNotificationChannel("calls"))
    app.reactHost
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("calls").importance)
    assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("calls-ongoing").importance)
  }
}
