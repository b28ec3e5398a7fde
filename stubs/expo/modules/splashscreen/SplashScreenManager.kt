/*
 * Stand-in for Expo's SplashScreenManager (Expo's module runtime can't be had here). The real one
 * keeps a splash screen on the activity until JavaScript hides it; without JavaScript there is
 * nothing to wait for, so the activity shows its content at once.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
