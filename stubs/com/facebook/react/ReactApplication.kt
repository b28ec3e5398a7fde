/*
 * Stand-in for React Native's ReactApplication (React Native can't be had here): the application
 * that owns the React host.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
