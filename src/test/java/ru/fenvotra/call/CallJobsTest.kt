package ru.fenvotra.call

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.fenvotra.app.MainActivity
import ru.fenvotra.app.MainApplication

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val js get() = app.reactHost.appContext
  private val shadowApp get() = shadowOf(app as Application)
  private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
  /**
   * Pairs of event name and body, in the order the module sent them. JUnit makes a new instance
   * per test, so the list starts empty each time.
   */
  private val heard = ArrayList<Pair<String, Bundle>>()

  @Before
  fun startApp() {
    CallStore.calls.clear()
    CallActivity.activity = null
    CallActivity.pipEnabled = false
    for (event in listOf("incoming", "answer", "end", "mute")) {
      js.addListener("FenvotraCall", event) { heard += event to it as Bundle }
    }
  }

  private fun call(function: String, vararg args: Any?) = js.callFunction("FenvotraCall", function, *args)

  /**
   * Returns the uuid that `reportIncoming` hands back, which the other calls then use to name the
   * call.
   */
  private fun incoming(id: String, source: String = "chat", video: Boolean = false) =
    call("reportIncoming", mapOf("source" to source, "id" to id, "callerName" to "Анна", "title" to "План", "video" to video)) as String

  /**
   * `first` throws `NoSuchElementException` if no action has that title, so a missing button fails
   * the test.
   */
  private fun action(notification: Notification, title: String): PendingIntent =
    notification.actions.first { it.title.toString() == title }.actionIntent

  /**
   * Reasons of the "end" events in order, e.g. `["decline", "hangup"]` after a decline and then a
   * hang-up.
   */
  private fun ended() = heard.filter { it.first == "end" }.map { it.second.getString("reason") }

  @Test
  fun reportIncomingPostsRingingNotificationOnce() {
    val uuid = incoming("7", source = "meeting")
    // Reporting the same source and id again must return the same uuid and post nothing new:
    // `single()` throws if two notifications are posted.
    assertEquals(uuid, incoming("7", source = "meeting"))
    val notification = posted.single()
    assertEquals("Зовёт на встречу · План", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
    assertNotNull(notification.fullScreenIntent)
    assertEquals(listOf("incoming" to uuid), heard.map { it.first to it.second.getString("uuid") })
    // The uuid can be derived again from source and id alone, which `cancelIncoming` relies on
    // since it gets only those two.
    assertEquals(CallStore.uuidFor("meeting", "7"), uuid)
  }

  @Test
  fun pendingCallsDescribesEveryCall() {
    val uuid = incoming("1")
    @Suppress("UNCHECKED_CAST")
    val calls = call("pendingCalls") as List<Bundle>
    assertEquals(listOf(uuid), calls.map { it.getString("uuid") })
    assertFalse(calls[0].getBoolean("answered"))
  }

  @Test
  fun cancelIncomingEndsOnlyUnansweredCalls() {
    val ringing = incoming("1")
    val answered = incoming("2")
    call("reportConnected", answered)
    // Only the still-ringing call "1" ends, with reason "timeout". The answered call "2" stays in
    // `CallStore`.
    call("cancelIncoming", "chat", "1")
    call("cancelIncoming", "chat", "2")
    assertEquals(setOf(answered), CallStore.calls.keys)
    assertEquals(listOf("timeout"), ended())
    // No notification is left: the cancelled call's notification is gone, and the answered one's
    // went at `reportConnected`.
    assertTrue(posted.isEmpty())
    assertFalse(ringing in CallStore.calls)
  }

  @Test
  fun startOutgoingStartsCallServiceOnlyWithUuid() {
    // Without a uuid there is no call to attach the service to, so no service start is recorded.
    call("startOutgoing", mapOf("title" to "Без uuid"))
    assertNull(shadowApp.nextStartedService)
    call("startOutgoing", mapOf("uuid" to "OUT", "title" to "Команда", "video" to true))
    assertEquals("OUT", shadowApp.nextStartedService.getStringExtra(CallNotifications.EXTRA_UUID))
    assertTrue(CallStore.calls.getValue("OUT").outgoing)
  }

  @Test
  fun reportConnectedAnswersAndStartsService() {
    val uuid = incoming("1")
    call("reportConnected", uuid)
    assertTrue(CallStore.calls.getValue(uuid).answered)
    assertTrue(posted.isEmpty())
    assertEquals(uuid, shadowApp.nextStartedService.getStringExtra(CallNotifications.EXTRA_UUID))
  }

  @Test
  fun endCallStopsServiceOnlyOnceNoAnsweredCallRemains() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val first = incoming("1")
    val second = incoming("2")
    call("reportConnected", first)
    call("reportConnected", second)
    call("setPictureInPicture", true)
    // Call "second" is still answered, so the service must keep running after "first" ends.
    call("endCall", first)
    assertNull(shadowApp.nextStoppedService)
    call("endCall", second)
    assertNotNull(shadowApp.nextStoppedService)
    assertTrue(CallStore.calls.isEmpty())
    assertFalse(CallActivity.pipEnabled)
    // Ending the last call also turns picture-in-picture off and releases the lock-screen flag set
    // while calling.
    assertFalse(shadowOf(activity).showWhenLocked)
  }

  @Test
  fun setMutedTellsJavaScriptForKnownCallsOnly() {
    val uuid = incoming("1")
    // An unknown uuid yields no "mute" event.
    call("setMuted", "UNKNOWN", true)
    call("setMuted", uuid, true)
    val mute = heard.filter { it.first == "mute" }.map { it.second }
    assertEquals(listOf(uuid), mute.map { it.getString("uuid") })
    assertTrue(mute[0].getBoolean("muted"))
  }

  @Test
  fun pictureInPictureIsEnteredByHandOnlyBelowApi31() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    call("setPictureInPicture", true)
    assertTrue(CallActivity.pipEnabled)
    // At the default SDK, leaving the app with picture-in-picture enabled does not enter it by
    // hand. At R (API 30) it does.
    controller.userLeaving()
    assertFalse(controller.get().isInPictureInPictureMode)
    val sdk = Build.VERSION.SDK_INT
    try {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      controller.userLeaving()
      assertTrue(controller.get().isInPictureInPictureMode)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun voipTokenIsNullOnAndroid() {
    assertNull(call("voipToken"))
  }

  @Test
  fun acceptOpensAppAndAnswersOnColdStartAndAsNewIntent() {
    val cold = incoming("1")
    // Answer starts the activity. Building the activity from that recorded intent is a cold start
    // with the answer intent.
    action(posted.single(), "Answer").send()
    val controller = Robolectric.buildActivity(MainActivity::class.java, shadowApp.nextStartedActivity).setup()
    val warm = incoming("2")
    action(posted.single(), "Answer").send()
    // The second answer reaches the already-running activity through `onNewIntent`.
    controller.newIntent(shadowApp.nextStartedActivity)
    assertEquals(listOf(cold, warm), heard.filter { it.first == "answer" }.map { it.second.getString("uuid") })
    assertTrue(CallStore.calls.values.all { it.answered })
    assertTrue(posted.isEmpty())
    // Answering must leave the activity showing over the lock screen.
    assertTrue(shadowOf(controller.get()).showWhenLocked)
  }

  @Test
  fun declineAndHangUpEndTheCallFromTheirNotifications() {
    val declined = incoming("1")
    action(posted.single(), "Decline").send()
    // Runs the queued broadcast so `CallActionReceiver` handles Decline before the next call is
    // reported.
    shadowOf(Looper.getMainLooper()).idle()
    val hungUp = incoming("2")
    call("reportConnected", hungUp)
    // Builds the service from the intent that `reportConnected` started, so it posts the ongoing
    // notification that carries Hang Up.
    val service = Robolectric.buildService(CallService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1).get()
    action(shadowOf(service).lastForegroundNotification, "Hang Up").send()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("decline", "hangup"), ended())
    assertEquals(listOf(declined, hungUp), heard.filter { it.first == "end" }.map { it.second.getString("uuid") })
    assertTrue(CallStore.calls.isEmpty())
    // After hang-up no answered call remains, so `CallActionReceiver` stops the service.
    assertNotNull(shadowApp.nextStoppedService)
  }

  @Test
  fun callServiceRunsInForegroundForKnownCallsAndEndsThemWithTask() {
    call("startOutgoing", mapOf("uuid" to "OUT", "title" to "Команда", "video" to true))
    val service = Robolectric.buildService(CallService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1).get()
    assertEquals(CallNotifications.CHANNEL_ONGOING, shadowOf(service).lastForegroundNotification.channelId)
    // A video call must run the foreground service with the camera type bit set.
    assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0)
    // Removing the task from recents must end the call as a hang-up and stop the service.
    service.onTaskRemoved(null)
    assertEquals(listOf("hangup"), ended())
    assertTrue(shadowOf(service).isStoppedBySelf)
    // "GONE" is not in `CallStore`, so the service must stop without ever going foreground:
    // notification id 0 means none was posted.
    val unknown = Intent(app, CallService::class.java).putExtra(CallNotifications.EXTRA_UUID, "GONE")
    val idle = Robolectric.buildService(CallService::class.java, unknown).create().startCommand(0, 1).get()
    assertTrue(shadowOf(idle).isStoppedBySelf)
    assertEquals(0, shadowOf(idle).lastForegroundNotificationId)
  }
}
