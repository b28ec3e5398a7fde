/*
 * Stand-in for React Native's ReactHost (React Native can't be had here). It holds the app's Expo
 * modules and lets a caller do what the JavaScript side does with them: find a module by its Name,
 * call one of its functions by name, listen to its events, and destroy the modules.
 */
package com.facebook.react

typealias EventListener = (Map<String, Any?>?) -> Unit

interface ReactHost {
  /** The Name of each module the host created, in the package list's order. */
  val moduleNames: List<String>

  fun functionNames(moduleName: String): Set<String>

  /** A record argument is passed as the record object; what the function answers is returned. */
  fun call(moduleName: String, functionName: String, vararg arguments: Any?): Any?

  fun addListener(moduleName: String, eventName: String, listener: EventListener)

  fun removeListener(moduleName: String, eventName: String, listener: EventListener)

  fun destroy()
}
