/*
 * Sets up the process before any screen appears. It registers an activity callback that forces
 * right-to-left layout on one paywall activity, and it warms up the animated image decoder threads
 * by reflection. It also registers an icon font, sets the React Native release level, loads React
 * Native and then notifies Expo modules. The React host is built lazily from the autolinked
 * package list, and configuration changes are forwarded to Expo after the base handling.
 */
package com.jaldemex.pomodoro

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built on first access from the autolinked packages, and every later read reuses
   * the same instance.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
          applicationContext,
          PackageList(this).packages
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Forces a right-to-left layout on the RevenueCat paywall and on every view added to it.
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity) {
        // The match uses the class name as a string, so the check needs no compile-time reference
        // to that class. Every other activity returns at once.
        if (activity.javaClass.name != "com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivity") return
        activity.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Only the first child of the content frame is handled. If the content frame is missing or
        // its first child is not a ViewGroup, only the decor view is flipped.
        val contentRoot = content?.getChildAt(0) as? ViewGroup ?: return
        contentRoot.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // A view holds a single hierarchy listener, so this replaces any listener already set on
        // contentRoot. The listener is installed again each time the activity starts.
        contentRoot.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
          override fun onChildViewAdded(parent: View?, child: View?) {
            child?.layoutDirection = View.LAYOUT_DIRECTION_RTL
          }

          override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
        // The listener fires only for views added later, so children that already exist are
        // flipped here. For example, with 3 children, indexes 0 to 2 are set.
        for (index in 0 until contentRoot.childCount) {
          contentRoot.getChildAt(index).layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityResumed(activity: Activity) = Unit
      override fun onActivityPaused(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    })

    // Creates the animated image decoder looper threads up front.
    try {
      // If the class is not on the classpath, Class.forName throws and the catch below handles it.
      val executorClass = Class.forName(
        "com.github.penfeizhou.animation.executor.FrameDecoderExecutor"
      )
      val instance = executorClass.getMethod("getInstance").invoke(null)
      val getLooper = executorClass.getMethod("getLooper", Int::class.javaPrimitiveType)
      // The private static pool size is read through reflection. getLooper is then called once for
      // each index from 0 to the size minus one, so a size of 4 calls indexes 0, 1, 2 and 3.
      val poolField = executorClass.getDeclaredField("sPoolNumber").apply { isAccessible = true }
      repeat(poolField.getInt(null)) { getLooper.invoke(instance, it) }
    } catch (error: Throwable) {
      // Any failure, whether a missing class, method or field or an invoke error, only logs a
      // warning and startup continues.
      Log.w("AnimatedImageDecoder", "Decoder threads not created at startup", error)
    }

    // Registers the font resource under the family name "material-community" so React text styles
    // can refer to it by that name.
    ReactFontManager.getInstance().addCustomFont(
      this,
      "material-community",
      R.font.xml_material_community
    )

    val releaseLevel =
      try {
        // Locale.ROOT keeps the uppercasing independent of the device language. A name with no
        // matching enum constant falls back to STABLE.
        ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // The release level is assigned before loadReactNative, so it is already set when React Native
    // loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    loadReactNative(this)
    // Expo modules are notified only after React Native has loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
