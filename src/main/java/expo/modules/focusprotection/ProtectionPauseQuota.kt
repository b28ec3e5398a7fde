/*
 * Supports the daily pause quota by building a calendar-day key in a chosen time zone and checking
 * that stored usage is well formed.
 */
package expo.modules.focusprotection

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object ProtectionPauseQuota {
  const val LIMIT = 3

  fun dayKey(
    now: Long,
    timeZone: TimeZone = TimeZone.getDefault()
  ): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    this.timeZone = timeZone
  }.format(Date(now))

  fun isValid(usage: ProtectionPauseUsage): Boolean {
    // The range includes LIMIT, so a fully used day with a count of 3 still passes.
    return usage.day.matches(Regex("""\d{4}-\d{2}-\d{2}""")) && usage.count in 0..LIMIT
  }
}
