/*
 * Stand-in for React Native's ReleaseLevel (React Native can't be had here).
 */
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
