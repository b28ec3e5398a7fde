/*
 * Holds the focus-protection constants and two helpers. notifyRuntimeChanged tells listeners
 * inside this app that runtime state changed. isCriticalPackage decides whether a package must
 * stay reachable, checking a fixed list first and only then querying the package manager.
 */
package expo.modules.focusprotection

import android.content.Context
import android.content.Intent

private const val MODULE_NAME = "FocusProtection"
private const val OPEN_APP_URI = "pomodoro:///"
private const val HELPER_RECHECK_MS = 600L
private const val PREFS_NAME = "jaldemex-focus-protection-v1"
private const val PREFS_TEMPORARY_ALLOWANCE = "temporaryProtectionPause-v1"
private const val PREFS_PAUSE_USAGE = "temporaryProtectionPauseUsage-v1"
/**
 * 5 × 60 × 1000 gives 300,000 ms, which is five minutes.
 */
private const val TEMPORARY_ALLOWANCE_DURATION_MS = 5L * 60L * 1000L
private const val ACTION_RUNTIME_CHANGED = "expo.modules.focusprotection.RUNTIME_CHANGED"
private const val PREFS_SESSION = "session"
private const val PREFS_CONFIGURATION = "configuration"

private fun notifyRuntimeChanged(context: Context) {
  // setPackage limits delivery to receivers in this app's own package.
  context.sendBroadcast(Intent(ACTION_RUNTIME_CHANGED).setPackage(context.packageName))
}

// This app, core system packages, the default launcher and the default dialer are never blocked.
private fun isCriticalPackage(context: Context, packageName: String): Boolean {
  if (packageName == context.packageName) {
    return true
  }
  if (packageName in setOf(
      "android",
      "com.android.systemui",
      "com.android.settings",
      "com.google.android.permissioncontroller",
      "com.android.permissioncontroller"
    )
  ) {
    return true
  }

  // If no home activity resolves, launcher is null, so it cannot equal the non-null packageName.
  val launcher = context.packageManager.resolveActivity(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
    0
  )?.activityInfo?.packageName
  if (packageName == launcher) {
    return true
  }

  val dialer = context.packageManager.resolveActivity(
    Intent(Intent.ACTION_DIAL),
    0
  )?.activityInfo?.packageName

  // If no dialer resolves, dialer is null and this returns false.
  return packageName == dialer
}
