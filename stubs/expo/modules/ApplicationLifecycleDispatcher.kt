/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (Expo's module runtime can't be had here).
 * Expo hands these calls to the application lifecycle listeners of the app's packages; none of
 * this app's four modules has one, so there is nobody to tell.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
