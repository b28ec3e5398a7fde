/*
 * Stand-in for Expo's Exceptions (Expo's module runtime can't be had here).
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The react context has been lost")
}
