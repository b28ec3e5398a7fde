/*
 * Stand-in for Expo's Queues (Expo's module runtime can't be had here): MAIN runs a function on the
 * main thread, DEFAULT on the caller's.
 */
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
