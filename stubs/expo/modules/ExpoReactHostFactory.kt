/*
 * Stand-in for Expo's ExpoReactHostFactory (React Native and Expo's module runtime can't be had
 * here). The host it builds creates each Expo module of the package list, gives it an app context
 * whose reactContext is the application, and serves callers as the JavaScript side would.
 */
package expo.modules

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.EventListener
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<Class<out Module>>): ReactHost =
    ExpoReactHost(AppContext(context), packageList)
}

private class ExpoReactHost(appContext: AppContext, packageList: List<Class<out Module>>) : ReactHost {
  private val modules = packageList.map { type ->
    type.getDeclaredConstructor().newInstance().also { it.appContext = appContext }
  }.associateBy { it.definitionData.name }

  override val moduleNames: List<String> = modules.keys.toList()

  override fun functionNames(moduleName: String): Set<String> = module(moduleName).definitionData.functions.keys

  override fun call(moduleName: String, functionName: String, vararg arguments: Any?): Any? {
    val function = module(moduleName).definitionData.functions[functionName]
      ?: throw IllegalArgumentException("$moduleName has no function $functionName")
    val expected = if (function.argumentType == null) 0 else 1
    require(arguments.size == expected) { "$moduleName.$functionName takes $expected arguments" }
    val argument = arguments.firstOrNull()
    require(function.argumentType?.isInstance(argument) != false) {
      "$moduleName.$functionName takes a ${function.argumentType?.simpleName}"
    }
    // Unlike Expo, where an async function settles a JavaScript promise, the body here runs
    // synchronously: on the calling thread, or, for MAIN off the main thread, on the main looper
    // while the caller blocks on the FutureTask and gets the body's own exception rethrown.
    if (function.queue != Queues.MAIN || Looper.myLooper() == Looper.getMainLooper()) {
      return function.body(argument)
    }
    val task = FutureTask { function.body(argument) }
    Handler(Looper.getMainLooper()).post(task)
    return try {
      task.get()
    } catch (error: ExecutionException) {
      throw error.cause ?: error
    }
  }

  override fun addListener(moduleName: String, eventName: String, listener: EventListener) {
    val module = module(moduleName)
    require(eventName in module.definitionData.eventNames) { "$moduleName has no event $eventName" }
    val listeners = module.listeners.getOrPut(eventName) { mutableListOf() }
    listeners += listener
    // The first listener of an event starts its observation.
    if (listeners.size == 1) module.definitionData.startObserving[eventName]?.invoke()
  }

  override fun removeListener(moduleName: String, eventName: String, listener: EventListener) {
    val module = module(moduleName)
    val listeners = module.listeners[eventName] ?: return
    // Removing the last listener stops the observation.
    if (listeners.remove(listener) && listeners.isEmpty()) {
      module.definitionData.stopObserving[eventName]?.invoke()
    }
  }

  override fun destroy() {
    modules.values.forEach { module ->
      module.listeners.clear()
      module.definitionData.onDestroy?.invoke()
    }
  }

  private fun module(name: String): Module =
    modules[name] ?: throw IllegalArgumentException("No module named $name")
}
