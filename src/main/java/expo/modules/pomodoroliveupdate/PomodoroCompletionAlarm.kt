/*
 * Collects the completion alarm's private identifiers, such as channel IDs, notification IDs,
 * PendingIntent request codes, intent actions, extras keys and preference names. It also provides
 * a helper that chooses the small icon for app notifications.
 */
package expo.modules.pomodoroliveupdate

import android.content.Context

/**
 * PomodoroCompletionAlarmActionReceiver compares against this same literal, so the two strings
 * must stay equal.
 */
private const val ALARM_ACTION_OPEN = "pomodoro.alarm.OPEN"
private const val ALARM_BACKUP_CHANNEL_ID = "focus-timer-native-alarm-backup-v1"
private const val ALARM_BACKUP_DELAY_MS = 10000L
private const val ALARM_BACKUP_NOTIFICATION_ID = 73011
/**
 * Every request code here is a different value, so PendingIntents built with different codes
 * remain separate.
 */
private const val ALARM_BACKUP_REQUEST_CODE = 73004
private const val ALARM_CHANNEL_ID = "focus-timer-native-alarm-v1"
private const val ALARM_CONTENT_REQUEST_CODE = 73002
private const val ALARM_ENTRY_EXTRA = "alarmEntry"
private const val ALARM_GENERATION_EXTRA = "alarmGeneration"
private const val ALARM_NOTIFICATION_ID = 73010
private const val ALARM_PREFS_GENERATION = "generation"
private const val ALARM_PREFS_NAME = "pomodoro-completion-alarm-v1"
private const val ALARM_PREFS_SCHEDULE = "schedule"
private const val ALARM_REQUEST_CODE = 73001
private const val ALARM_SERVICE_ACTION_PLAY = "pomodoro.alarm.PLAY"
private const val ALARM_SERVICE_ACTION_STOP = "pomodoro.alarm.STOP"
private const val ALARM_STOP_REQUEST_CODE = 73003
private const val ALERT_WINDOW_MS = 6500L
private const val APP_URI = "pomodoro:///"
private const val MAX_ALARM_ENTRIES = 20

// Uses the dedicated notification drawable when present, otherwise the app's launcher icon.
internal fun resolveAppNotificationIcon(context: Context): Int {
  // getIdentifier returns 0 when the package has no drawable with this name, and that 0 selects
  // the fallback branch.
  val customIcon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
  return if (customIcon != 0) {
    customIcon
  } else {
    context.applicationInfo.icon
  }
}
