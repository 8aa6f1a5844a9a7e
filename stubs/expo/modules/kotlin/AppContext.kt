// Stand-in for Expo's AppContext and module registry (see ../Expo.kt). It creates the modules and
// runs their OnCreate, hands new intents to their OnNewIntent, and plays JavaScript's side:
// callFunction runs a module's function with JavaScript-like arguments (objects as Maps), and
// sendEvent reaches the listeners added with addListener. A module observes from its first
// listener to its last.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.lang.ref.WeakReference

class AppContext(context: Context, expoPackages: List<ExpoModulesPackage>) {
  val reactContext: Context? = context

  val packages = expoPackages.flatMap { it.packages }

  private var activity: WeakReference<Activity>? = null

  /** The activity in front. */
  var currentActivity: Activity?
    get() = activity?.get()
    set(value) {
      activity = value?.let { WeakReference(it) }
    }

  private class Holder(val module: Module) {
    val definition: ModuleDefinitionBuilder = module.definition()
    val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()
    val observed get() = listeners.values.any { it.isNotEmpty() }
  }

  private val holders = expoPackages.flatMap { it.modules }
    .map { type -> Holder(type.getDeclaredConstructor().newInstance().also { it.appContext = this }) }
    .associateBy { it.definition.name }

  init {
    holders.values.forEach { it.definition.onCreate() }
  }

  private fun holder(module: String) = holders[module] ?: throw IllegalArgumentException("No module $module")

  fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val body = holder(module).definition.functions[function]
      ?: throw IllegalArgumentException("No function $module.$function")
    return body(args.toList())
  }

  fun addListener(module: String, event: String, listener: (Any?) -> Unit) {
    val holder = holder(module)
    require(event in holder.definition.events) { "$module has no event $event" }
    val wasObserved = holder.observed
    holder.listeners.getOrPut(event) { ArrayList() }.add(listener)
    if (!wasObserved) holder.definition.onStartObserving()
  }

  fun removeListener(module: String, event: String, listener: (Any?) -> Unit) {
    val holder = holder(module)
    if (holder.listeners[event]?.remove(listener) == true && !holder.observed) holder.definition.onStopObserving()
  }

  fun onNewIntent(intent: Intent) = holders.values.forEach { it.definition.onNewIntent(intent) }

  fun sendEvent(module: Module, name: String, body: Any?) =
    holders.values.first { it.module === module }.listeners[name]?.toList()?.forEach { it(body) }
}
