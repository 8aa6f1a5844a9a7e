/*
 * Checks share intake through `MainActivity` and the "FenvotraShare" module, with source files
 * written to a JUnit `TemporaryFolder`. A share that starts the app is stored under
 * `filesDir/Shared/<id>` with a `manifest.json` and listed by `pendingShares`. A share reaching a
 * running app is also announced with a "share" event. The tests also check that `removeShare`
 * accepts only a bare id, that entries over a day old are dropped, and that `ShareIntake.consume`
 * names duplicate files apart and takes an intent only once.
 */
package ru.fenvotra.share

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fenvotra.app.MainActivity
import ru.fenvotra.app.MainApplication

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val js get() = app.reactHost.appContext

  @Suppress("UNCHECKED_CAST")
  private fun pendingShares() = js.callFunction("FenvotraShare", "pendingShares") as List<Map<String, Any?>>

  @Suppress("UNCHECKED_CAST")
  private fun items(share: Map<String, Any?>) = share["items"] as List<Map<String, Any?>>

  /**
   * JUnit deletes this folder after each test.
   */
  @get:Rule val sender = TemporaryFolder()

  /**
   * Writes `text` to `name` inside `folder` and returns a file `Uri`. Separate folders let two
   * source files share a name.
   */
  private fun file(folder: String, name: String, text: String) =
    Uri.fromFile(File(sender.root, folder).apply { mkdirs() }.resolve(name).apply { writeText(text) })

  /** Shares [text] to the running app and returns the id that the share event carries. */
  private fun shareText(text: String): String {
    val ids = ArrayList<String>()
    // The listener is added before the activity gets the share, so the "share" event is caught.
    // `single()` fails unless exactly one event arrives.
    js.addListener("FenvotraShare", "share") { ids += (it as Map<*, *>)["id"] as String }
    Robolectric.buildActivity(MainActivity::class.java).setup()
      .newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    return ids.single()
  }

  @Test
  fun shareThatStartsTheAppIsPending() {
    val send = Intent(Intent.ACTION_SEND).setType("image/png")
      .putExtra(Intent.EXTRA_STREAM, file("a", "photo.png", "png"))
      .putExtra(Intent.EXTRA_TEXT, "https://example.org/page")
      .putExtra(Intent.EXTRA_SUBJECT, "Страница")
    // The manifest must route an image `SEND` to `MainActivity`.
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
    Robolectric.buildActivity(MainActivity::class.java, send).setup()
    val share = pendingShares().single()
    val dir = File(app.filesDir, "Shared/${share["id"]}")
    assertTrue(File(dir, "manifest.json").isFile)
    // One share yields two items: the stream becomes an "image" item, and the URL text with its
    // subject becomes a "url" item.
    val (photo, link) = items(share)
    assertEquals(listOf("image", "photo.png"), listOf(photo["kind"], photo["name"]))
    // The item's uri points at the app's copy, whose content must match the sender's file.
    assertEquals("png", File(Uri.parse(photo["uri"] as String).path!!).readText())
    assertEquals(listOf("url", "https://example.org/page", "Страница"), listOf(link["kind"], link["url"], link["title"]))
    // Listing does not consume the share: it is still pending on a second read.
    assertEquals(1, pendingShares().size)
  }

  @Test
  fun shareReachingTheRunningAppIsAnnounced() {
    val id = shareText("Привет")
    val share = pendingShares().single()
    assertEquals(id, share["id"])
    assertEquals("Привет", items(share).single()["text"])
  }

  @Test
  fun removeShareDeletesEntriesButIgnoresPaths() {
    val id = shareText("Привет")
    // Neither a path with ".." nor one with a folder prefix may remove anything; only the bare id
    // does.
    js.callFunction("FenvotraShare", "removeShare", "../Shared")
    js.callFunction("FenvotraShare", "removeShare", "Shared/$id")
    assertEquals(listOf(id), pendingShares().map { it["id"] })
    js.callFunction("FenvotraShare", "removeShare", id)
    assertTrue(pendingShares().isEmpty())
  }

  @Test
  fun entriesOlderThanADayAreDropped() {
    val old = File(app.filesDir, "Shared/${shareText("Старое")}")
    // 25 × 60 × 60 × 1000 ms is 25 hours, one hour past a day. Listing must then delete the folder
    // as well as hide it.
    old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000)
    assertTrue(pendingShares().isEmpty())
    assertFalse(old.exists())
  }

  @Test
  fun intakeNamesFilesApartSkipsUnreadableAndOwnFilesAndConsumesOnce() {
    val own = Uri.fromFile(File(app.filesDir, "own.txt").apply { writeText("private") })
    // Four streams: a temp file, a content `Uri` that no provider serves, a file in the app's own
    // `filesDir`, and a second temp file with the same name. Only the two temp files are kept, the
    // second as "note (2).txt".
    val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
      Intent.EXTRA_STREAM,
      arrayListOf(file("a", "note.txt", "1"), Uri.parse("content://nowhere/note.txt"), own, file("b", "note.txt", "2")),
    )
    val id = ShareIntake.consume(app, send)
    // Consuming the same `Intent` a second time gives null instead of a second share.
    assertEquals(null, ShareIntake.consume(app, send))
    val share = ShareIntake.pending(app).single()
    assertEquals(id, share["id"])
    assertEquals(listOf("note.txt", "note (2).txt"), items(share).map { it["name"] })
  }
}
