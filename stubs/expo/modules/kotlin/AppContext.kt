/*
 * Stand-in for Expo's AppContext (Expo's module runtime can't be had here): what a module reads of
 * its host.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
