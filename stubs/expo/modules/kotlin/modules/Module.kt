// Stand-in for Expo's module API (see ../AppContext.kt, which runs what a definition holds).
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Any?) = appContext.sendEvent(this, name, body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
  val events = HashSet<String>()
  var onCreate: () -> Unit = {}
  var onStartObserving: () -> Unit = {}
  var onStopObserving: () -> Unit = {}
  var onNewIntent: (Intent) -> Unit = {}
  val functions = HashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }

  // Runs the body at once on the caller's thread and only casts arguments. Expo converts arguments
  // and dispatches async functions off the JavaScript thread, returning a promise.
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }
}
