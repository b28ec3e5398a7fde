/*
 * Stand-in for React Native's ReactActivityDelegate (React Native can't be had here). On create it
 * starts the application's React host and gives the activity the root view that JavaScript would
 * draw the main component in.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
  protected val activity: Activity?,
  private val appKey: String?,
) {
  open val mainComponentName: String?
    get() = appKey

  open fun onCreate(savedInstanceState: Bundle?) {
    val activity = activity ?: return
    (activity.application as ReactApplication).reactHost
    activity.setContentView(FrameLayout(activity))
  }
}
