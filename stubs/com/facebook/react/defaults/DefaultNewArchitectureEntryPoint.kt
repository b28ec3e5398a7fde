/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native can't be had here):
 * the release level the app sets and whether Fabric renders.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  val fabricEnabled: Boolean = true
}
