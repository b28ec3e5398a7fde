/*
 * Stand-in for React Native's application entry point (React Native can't be had here). The real
 * one loads React Native's native libraries; this build has none to load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
