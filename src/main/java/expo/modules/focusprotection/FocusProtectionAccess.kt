/*
 * Checks whether this app's accessibility service is listed in the secure setting of enabled
 * services. It parses the colon-separated entries into ComponentName values and compares them with
 * the service's own component.
 */
package expo.modules.focusprotection

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

internal object FocusProtectionAccess {
  fun isServiceEnabled(context: Context): Boolean {
    val expected = ComponentName(context, FocusProtectionAccessibilityService::class.java)
    // If the setting has no value, the result is false.
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
      ?: return false
    // Entries that cannot be parsed are dropped. Comparing ComponentName values lets an entry in
    // short form, such as "pkg/.Cls", match the full class name.
    val enabledServices = enabled.split(':').mapNotNull(ComponentName::unflattenFromString)
    return enabledServices.any { component -> component == expected }
  }
}
