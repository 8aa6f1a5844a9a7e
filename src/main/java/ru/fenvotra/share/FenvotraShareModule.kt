package ru.fenvotra.share

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FenvotraShareModule : Module() {

  private fun getContext(): Context {
    return requireNotNull(appContext.reactContext)
  }

  override fun definition() = ModuleDefinition {
    Name("FenvotraShare")

    Events("share")

    // Новый интент в уже запущенную Activity: забираем share и шлём событие в JS.
    OnNewIntent { intent -> ShareIntake.consume(getContext(), intent)?.let { id -> sendEvent("share", mapOf("id" to id)) } }

    // Забирает share из интента текущей Activity (если есть) и возвращает
    // отложенные записи.
    AsyncFunction("pendingShares") {
      // Consumed first so a share from the launch intent is already in the list returned below;
      // with no current activity only stored entries come back.
      appContext.currentActivity?.intent?.let { ShareIntake.consume(getContext(), it) }
      ShareIntake.pending(getContext())
    }

    // Удаляет запись по id.
    AsyncFunction("removeShare") { id: String -> ShareIntake.remove(getContext(), id) }
  }
}
