/*
 * Keeps a JSON list of timed notification events in shared preferences and uses a single alarm to
 * play it back in order. replace and clear raise a generation counter and cancel the alarm; each
 * alarm carries the generation it was set under, and consumeDue ignores any alarm whose generation
 * is out of date. When an alarm fires, consumeDue applies the latest due entry through
 * LiveUpdateRenderer, keeps the rest, and sets the alarm for the next one.
 */
package expo.modules.pomodoroliveupdate

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

internal object LiveUpdateSchedule {
  const val PREFS_NAME = "pomodoro-live-update-schedule-v1"
  const val KEY_CURRENT = "current"

  private const val KEY_GENERATION = "generation"
  private const val KEY_SCHEDULE = "schedule"
  private const val KEY_COMMANDS = "commands"
  private const val KEY_PAUSED_AT = "pausedAt"
  private const val ALARM_REQUEST_CODE = 71_001

  fun replace(context: Context, scheduleJson: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Raising the generation makes any alarm already in flight for the old schedule a no-op in
    // consumeDue.
    val generation = prefs.getLong(KEY_GENERATION, 0L) + 1L
    val schedule = try {
      JSONArray(scheduleJson)
    } catch (_: Exception) {
      // Malformed JSON becomes an empty schedule, so the old alarm is cancelled and no new one is
      // set.
      JSONArray()
    }

    prefs.edit()
      .putLong(KEY_GENERATION, generation)
      .putString(KEY_SCHEDULE, schedule.toString())
      .remove(KEY_COMMANDS)
      .remove(KEY_PAUSED_AT)
      .apply()

    cancelAlarm(context)
    scheduleNext(context, generation, schedule)
  }

  fun clear(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit()
      .putLong(KEY_GENERATION, prefs.getLong(KEY_GENERATION, 0L) + 1L)
      .remove(KEY_SCHEDULE)
      .remove(KEY_COMMANDS)
      .remove(KEY_PAUSED_AT)
      .apply()
    cancelAlarm(context)
  }

  fun consumeDue(context: Context, generation: Long) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // A missing generation reads as -2, so no alarm can match before a schedule has been stored.
    if (generation != prefs.getLong(KEY_GENERATION, -2L)) return
    val oldSchedule = readSchedule(prefs)
    val nextSchedule = JSONArray()
    // Entries up to 500 ms in the future count as due, so an alarm that fires slightly early still
    // handles its entry.
    val due = System.currentTimeMillis() + 500L
    var itemToApply: JSONObject? = null

    for (index in 0 until oldSchedule.length()) {
      val item = oldSchedule.optJSONObject(index) ?: continue
      // When several entries are due, the last one in list order wins and the earlier ones are
      // dropped without being shown.
      if (item.optLong("at") <= due) itemToApply = item
      else nextSchedule.put(item)
    }

    try {
      when (itemToApply?.optString("event")) {
        "end" -> LiveUpdateRenderer.cancel(context)
        "update" -> itemToApply?.optJSONObject("options")?.let {
          LiveUpdateRenderer.post(context, NotificationOptions.from(it))
        }
      }
    } catch (_: Exception) {}

    prefs.edit().putString(KEY_SCHEDULE, nextSchedule.toString()).apply()
    scheduleNext(context, generation, nextSchedule)
  }

  private fun scheduleNext(context: Context, generation: Long, schedule: JSONArray) {
    // Only the first remaining entry sets the alarm time; an empty list leaves no alarm.
    val next = schedule.optJSONObject(0) ?: return
    // A missing or past "at" is pushed to 100 ms from now, so the alarm fires almost at once.
    val atMillis = next.optLong("at", 0L).coerceAtLeast(System.currentTimeMillis() + 100L)
    val alarmManager = context.getSystemService(AlarmManager::class.java)!!
    val intent = alarmIntent(context, generation)
    // From Android 12, exact alarms need permission; without it an inexact alarm is used, which
    // may fire late.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent)
    } else {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent)
    }
  }

  private fun readSchedule(prefs: SharedPreferences): JSONArray = try {
    JSONArray(prefs.getString(KEY_SCHEDULE, "[]"))
  } catch (_: Exception) {
    JSONArray()
  }

  private fun cancelAlarm(context: Context) = context.getSystemService(AlarmManager::class.java)!!
    .cancel(alarmIntent(context, 0L))

  private fun alarmIntent(context: Context, generation: Long): PendingIntent = PendingIntent.getBroadcast(
    context,
    ALARM_REQUEST_CODE,
    Intent(context, PomodoroLiveUpdateReceiver::class.java)
      .putExtra("generation", generation),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
}
