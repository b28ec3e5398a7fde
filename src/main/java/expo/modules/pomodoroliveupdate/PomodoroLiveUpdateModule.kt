/*
 * Exposes a pomodoro timer's Android Live Update notification and completion alarms to JavaScript
 * as an Expo module. Each function reads the React context, then delegates to LiveUpdateRenderer,
 * LiveUpdateSchedule or CompletionAlarmSchedule. Starting posts the notification before replacing
 * its scheduled updates, and stopping clears that schedule before cancelling the notification.
 * Exact-alarm checks and the settings screen are gated on Android 12, and Live Updates on Android
 * 16.
 */
package expo.modules.pomodoroliveupdate

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val MODULE_NAME = "PomodoroLiveUpdate"

internal const val ACCENT_COLOR = "#326B57"

private const val CHANNEL_ID = "focus-timer-status-v2"

internal const val ACTION_URI_BASE = "pomodoro:///"

internal const val AMBIENT_AUDIO_URI = "${ACTION_URI_BASE}?panel=ambient-audio"

private const val NOTIFICATION_TAG = "focus-timer-complete"

private const val NOTIFICATION_ID = 0

internal const val AMBIENT_AUDIO_REQUEST_CODE = 72000

private const val ALARM_REQUEST_CODE = 71001

private const val PREFS_NAME = "pomodoro-live-update-schedule-v1"

private const val PREFS_CURRENT = "current"

private const val PREFS_SCHEDULE = "schedule"

private const val PREFS_GENERATION = "generation"

private const val PREFS_LEGACY_COMMANDS = "commands"

private const val PREFS_LEGACY_PAUSED_AT = "pausedAt"

class PomodoroLiveUpdateModule : Module() {
  /**
   * Resolved on every access, so a call made after the React context is gone throws
   * ReactContextLost instead of using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name(MODULE_NAME)

      // Elapsed realtime in milliseconds, handed to JS as a double.
      Function("getTimerUptimeMillis") { SystemClock.elapsedRealtime().toDouble() }

      // Posts the Live Update notification, replaces its scheduled updates and
      // reports whether the notification may be promoted.
      AsyncFunction("startOrUpdateAsync") { opts: LiveUpdateOptions ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
          // Below Android 16, nothing is posted and the existing schedule is left unchanged.
          return@AsyncFunction mapOf("posted" to false, "promoted" to false)
        }

        val options = NotificationOptions.from(opts)
        // The notification is posted first, so it already shows the current options when the new
        // scheduled updates take over.
        LiveUpdateRenderer.post(context, options)
        LiveUpdateSchedule.replace(context, opts.scheduledUpdatesJson)

        // Posting can succeed while this is false, because promotion depends on the user's
        // notification settings.
        val promoted = context.getSystemService(NotificationManager::class.java).canPostPromotedNotifications()
        mapOf("posted" to true, "promoted" to promoted)
      }

      // Clears the scheduled updates and cancels the notification.
      AsyncFunction("stopAsync") {
        LiveUpdateSchedule.clear(context)
        LiveUpdateRenderer.cancel(context)
      }

      AsyncFunction("isExactAlarmAccessGrantedAsync") {
        // Before Android 12, exact alarms need no special access, so access is always reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@AsyncFunction true
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
      }

      AsyncFunction("openExactAlarmAccessSettingsAsync") {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@AsyncFunction false
        val intent =
          Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}"),
          )
        // Returns false when no activity handles the intent, so startActivity never throws
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.packageManager) == null) return@AsyncFunction false
        // The module context is not an Activity, so the settings screen needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
      }

      // The given entries take the place of the whole existing completion alarm schedule.
      AsyncFunction("replaceAndroidCompletionAlarmScheduleAsync") { entries: List<CompletionAlarmEntry> ->
        CompletionAlarmSchedule.replace(context, entries)
      }

      AsyncFunction("cancelAndroidCompletionAlarmScheduleAsync") {
        CompletionAlarmSchedule.clear(context)
      }

      AsyncFunction("getAndroidAlarmAudioStatusAsync") {
        CompletionAlarmSchedule.audioStatus(context)
      }

      AsyncFunction("stopAndroidCompletionAlarmPlaybackAsync") {
        CompletionAlarmSchedule.stopPlayback(context)
      }
    }
}
