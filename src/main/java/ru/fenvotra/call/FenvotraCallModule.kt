/*
 * Exposes Android call handling to JS as the "FenvotraCall" Expo module. Every call is kept in
 * CallStore.calls under a uuid that CallStore.uuidFor derives from source and id. reportIncoming
 * stores a call, shows its notification and emits "incoming". reportConnected marks it answered
 * and starts CallService, and endCall removes it. Events reach JS only while it observes, because
 * CallStore.emit is set and cleared with observation.
 */
package ru.fenvotra.call

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Нативный слой звонков для Android:
//  • incoming — входящий звонок: уведомление и событие "incoming" в JS;
//  • outgoing — JS начал звонок и зовёт нас, чтобы запустить CallService.
class FenvotraCallModule : Module() {
  /**
   * requireNotNull throws if the React context is gone, so every function below fails rather than
   * running without a context.
   */
  private val context: Context get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("FenvotraCall")
    Events("voipToken", "incoming", "answer", "end", "mute", "audioSession")

    // Channels are created when the module is created, before any incoming notification can be
    // shown.
    OnCreate { CallNotifications.ensureChannels(context) }

    OnStartObserving { CallStore.emit = { name, body -> sendEvent(name, body) } }
    OnStopObserving { CallStore.emit = null }

    // On Android this always resolves to null.
    AsyncFunction("voipToken") { null }

    // Описания всех известных нативной стороне звонков.
    AsyncFunction("pendingCalls") { synchronized(CallStore.calls) { CallStore.calls.values.map { CallStore.describe(it) } } }

    AsyncFunction("reportIncoming") { params: Map<String, Any?> ->
      val source = params["source"] as? String ?: "chat"
      val id = params["id"] as? String ?: ""
      val uuid = CallStore.uuidFor(source, id)
      // A repeated report with the same source and id only returns the existing uuid, with no
      // second notification or event.
      if (!CallStore.calls.containsKey(uuid)) {
        val call = CallStore.Call(
          uuid, source, id, params["callerName"] as? String ?: "Дескус",
          params["title"] as? String, params["video"] as? Boolean ?: false
        )
        CallStore.calls[uuid] = call
        CallNotifications.showIncoming(context, call)
        CallStore.send("incoming", CallStore.describe(call))
      }
      uuid
    }

    AsyncFunction("cancelIncoming") { source: String, id: String ->
      val uuid = CallStore.uuidFor(source, id)
      val call = CallStore.calls[uuid]
      // Answered calls are left alone, so a late timeout cannot end a connected call.
      if (call != null && !call.answered) {
        CallNotifications.cancel(context, uuid)
        CallStore.ended(uuid, "timeout")
        CallActivity.releaseLockScreen()
      }
    }

    AsyncFunction("startOutgoing") { params: Map<String, Any?> ->
      val uuid = params["uuid"] as? String
      // Without a uuid nothing is stored and no service starts.
      if (uuid != null) {
        CallStore.calls[uuid] = CallStore.Call(
          uuid, "outgoing", uuid, params["title"] as? String ?: "Дескус", null,
          params["video"] as? Boolean ?: false, true, true
        )
        CallService.start(context, uuid)
      }
    }

    AsyncFunction("reportConnected") { uuid: String ->
      val call = CallStore.calls[uuid]
      if (call != null) {
        call.answered = true
        CallNotifications.cancel(context, uuid)
        CallService.start(context, uuid)
        CallActivity.releaseLockScreen()
      }
    }

    AsyncFunction("endCall") { uuid: String ->
      CallNotifications.cancel(context, uuid)
      CallStore.calls.remove(uuid)
      // The service stops only when no remaining call is answered: ending one of two answered
      // calls keeps it running.
      if (CallStore.noneAnswered()) CallService.stop(context)
      CallActivity.releaseLockScreen()
      CallActivity.setPip(false)
    }

    AsyncFunction("setMuted") { uuid: String, muted: Boolean ->
      CallStore.setMuted(uuid, muted)
    }

    // Переключает окно звонка в режим «картинка в картинке».
    AsyncFunction("setPictureInPicture") { pip: Boolean ->
      CallActivity.setPip(pip)
    }
  }
}
