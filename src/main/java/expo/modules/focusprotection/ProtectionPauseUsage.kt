/*
 * How many temporary pauses were taken on one calendar day (a ProtectionPauseQuota.dayKey).
 */
package expo.modules.focusprotection

internal data class ProtectionPauseUsage(val day: String, val count: Int) {
  /**
   * A record of another day counts as that day with no pauses yet.
   */
  fun resolved(day: String): ProtectionPauseUsage =
    if (this.day == day) this else ProtectionPauseUsage(day, 0)

  /**
   * The usage after one more pause, or null once the day's LIMIT is spent.
   */
  fun admittingPause(): ProtectionPauseUsage? =
    if (count < ProtectionPauseQuota.LIMIT) copy(count = count + 1) else null
}
