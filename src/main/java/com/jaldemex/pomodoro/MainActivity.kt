/*
 * Hosts the JavaScript component "main" in a single React Native activity. The splash screen is
 * registered before the base onCreate runs. The React delegate is a DefaultReactActivityDelegate
 * inside the Expo wrapper, with Fabric following the new-architecture flag. Back presses on older
 * Android versions send the task to the background instead of closing it.
 */
package com.jaldemex.pomodoro

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so the splash manager is attached to the activity
        // before the base class sets up the React content.
        SplashScreenManager.registerOnActivity(this)
        // The saved instance state is not restored; the activity always starts fresh.
        super.onCreate(null)
    }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   * Here we use a util class [DefaultReactActivityDelegate]
   * wrapped by Expo's [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The anonymous subclass passes the same name that getMainComponentName returns. Fabric is
    // used only when DefaultNewArchitectureEntryPoint.fabricEnabled is true.
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * On Android 11 and below, moves root activities to the background
    * instead of finishing them.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // VERSION_CODES.R is API 30. moveTaskToBack(false) moves the task only when this
          // activity is the task root, and it returns false otherwise.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Returning here stops the base implementation from running a second time after the
          // branch above.
          return
      }

      // On API 31 and above, back handling always uses the default behaviour.
      super.invokeDefaultOnBackPressed()
  }
}
