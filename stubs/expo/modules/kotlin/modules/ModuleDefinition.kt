/*
 * Stand-in for Expo's module definition DSL (Expo's module runtime can't be had here): the
 * builder collects the module's name, functions, events and lifecycle blocks for the host.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  val eventNames: Set<String>,
  val startObserving: Map<String, () -> Unit>,
  val stopObserving: Map<String, () -> Unit>,
  val onDestroy: (() -> Unit)?,
)

/** A function callable by name; argumentType is null for one that takes no argument. */
class FunctionComponent(val argumentType: Class<*>?, val body: (Any?) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = mutableMapOf<String, FunctionComponent>()
  private val eventNames = mutableSetOf<String>()
  private val startObserving = mutableMapOf<String, () -> Unit>()
  private val stopObserving = mutableMapOf<String, () -> Unit>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg events: String) {
    eventNames += events
  }

  fun Function(name: String, body: () -> Any?) = component(name, null) { body() }

  /**
   * Here AsyncFunction builds the same synchronous component as Function, whereas Expo's resolves
   * a JavaScript promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = component(name, null) { body() }

  /**
   * The one argument is cast to P0 as passed, without Expo's conversion from JavaScript values.
   */
  inline fun <reified P0 : Any> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    component(name, P0::class.javaObjectType) { body(it as P0) }

  fun OnStartObserving(eventName: String, body: () -> Unit) {
    startObserving[eventName] = body
  }

  fun OnStopObserving(eventName: String, body: () -> Unit) {
    stopObserving[eventName] = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun component(name: String, argumentType: Class<*>?, body: (Any?) -> Any?) =
    FunctionComponent(argumentType, body).also { functions[name] = it }

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module definition needs a Name" },
    functions,
    eventNames,
    startObserving,
    stopObserving,
    onDestroy,
  )
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
