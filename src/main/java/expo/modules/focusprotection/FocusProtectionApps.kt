/*
 * Lists the apps a user can choose to block: each app with a launcher activity, less this app and
 * the packages that are never blocked, as its package name and label, sorted by label.
 */
package expo.modules.focusprotection

import android.content.Context
import android.content.Intent

internal object FocusProtectionApps {
  fun load(context: Context): List<Map<String, String>> {
    val packageManager = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return packageManager.queryIntentActivities(launcherIntent, 0)
      .map { it.activityInfo.applicationInfo }
      .distinctBy { it.packageName }
      .filterNot { isCriticalPackage(context, it.packageName) }
      .map { mapOf("packageName" to it.packageName, "label" to packageManager.getApplicationLabel(it).toString()) }
      .sortedBy { it["label"] }
  }
}
