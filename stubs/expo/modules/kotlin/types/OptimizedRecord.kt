/*
 * Stand-in for Expo's OptimizedRecord annotation (Expo's module runtime can't be had here).
 */
package expo.modules.kotlin.types

annotation class OptimizedRecord
