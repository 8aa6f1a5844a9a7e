package ru.fenvotra.call

import android.os.Bundle
import java.util.Collections
import java.util.UUID

/**
 * One process-wide instance; calls keeps insertion order by uuid.
 */
object CallStore {
  data class Call(
    val uuid: String,
    val source: String,
    val id: String,
    val callerName: String,
    val title: String?,
    val video: Boolean,
    var answered: Boolean = false,
    var outgoing: Boolean = false,
  )

  // uuid -> звонок. Модуль и сервис обращаются к нему из разных потоков: обход — под synchronized(calls).
  val calls: MutableMap<String, Call> = Collections.synchronizedMap(LinkedHashMap())

  // Ни один из звонков не отвечен: тогда CallService больше не нужен.
  fun noneAnswered(): Boolean = synchronized(calls) { calls.values.none { it.answered } }

  // Шлёт событие в JS; пока не задан, события не отправляются.
  var emit: ((String, Bundle) -> Unit)? = null

  // Детерминированный UUID из пары source:id.
  fun uuidFor(source: String, id: String): String =
    UUID.nameUUIDFromBytes("$source:$id".toByteArray()).toString().uppercase()

  /**
   * Only these fields go to JS; title and outgoing are left out.
   */
  fun describe(call: Call): Bundle = Bundle().apply {
    putString("uuid", call.uuid)
    putString("source", call.source)
    putString("id", call.id)
    putString("callerName", call.callerName)
    putBoolean("video", call.video)
    putBoolean("answered", call.answered)
  }

  // Без emit — тихий no-op.
  fun send(name: String, body: Bundle) {
    emit?.invoke(name, body)
  }

  fun answered(uuid: String) {
    // Unknown uuid: nothing is marked and no answer event is sent.
    val call = calls[uuid] ?: return
    // No guard against repeats; answering again re-sends the answer event.
    call.answered = true
    send("answer", Bundle().apply { putString("uuid", uuid) })
  }

  // Как answered: неизвестный uuid — без события.
  fun setMuted(uuid: String, muted: Boolean) {
    if (uuid !in calls) return
    send("mute", Bundle().apply {
      putString("uuid", uuid)
      putBoolean("muted", muted)
    })
  }

  fun ended(uuid: String, reason: String) {
    // Событие end — только если звонок ещё был в списке.
    if (calls.remove(uuid) == null) return
    send("end", Bundle().apply {
      putString("uuid", uuid)
      putString("reason", reason)
    })
  }
}
