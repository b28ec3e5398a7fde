/*
 * Stand-in for Expo's Module (Expo's module runtime can't be had here). The host sets the app
 * context and reads the definition once; sendEvent reaches the listeners the host added.
 */
package expo.modules.kotlin.modules

import com.facebook.react.EventListener
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal val definitionData: ModuleDefinitionData by lazy { definition() }

  internal val listeners = mutableMapOf<String, MutableList<EventListener>>()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    listeners[name]?.toList()?.forEach { it(body) }
  }
}
