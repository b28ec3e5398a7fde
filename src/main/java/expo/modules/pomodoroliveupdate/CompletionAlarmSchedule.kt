/*
 * Keeps a persisted, time-sorted list of up to 20 future completion alarms in shared preferences
 * and arms only its earliest entry, as an exact alarm-clock alarm plus an inexact backup alarm 10
 * seconds later. A generation counter is carried in both pending intents and bumped by replace and
 * clear, so consumeDue and consumeBackupDue ignore broadcasts from a superseded schedule. When an
 * alarm is consumed, due entries are dropped, the new head is rearmed, and either the playback
 * service starts or a silent notification is posted. CompletionAlarmStartGate decides whether a
 * stop may reach the service while a start is still pending.
 */
package expo.modules.pomodoroliveupdate

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

internal object CompletionAlarmSchedule {
    private const val PREFS = "pomodoro-completion-alarm-v1"
    private const val KEY_GENERATION = "generation"
    private const val KEY_SCHEDULE = "schedule"
    /**
     * Caps how many future entries replace stores. Later entries are dropped, not deferred.
     */
    private const val MAX_ALARMS = 20
    private const val ALARM_REQUEST_CODE = 73001
    private const val CONTENT_REQUEST_CODE = 73002
    private const val BACKUP_REQUEST_CODE = 73004
    private const val BACKUP_CHANNEL_ID = "focus-timer-native-alarm-backup-v1"
    private const val BACKUP_NOTIFICATION_ID = 73011
    /**
     * The backup alarm is set this long after the head entry's fireAt.
     */
    private const val BACKUP_GRACE_MS = 10_000L

    /**
     * Clears first, so earlier alarms and any backup notification are gone even when the result is
     * "denied" or an empty schedule. The returned map always carries alarmVolumeZero,
     * scheduledCount and status ("armed", "denied" or "failed").
     */
    fun replace(context: Context, entries: List<CompletionAlarmEntry>): Map<String, Any?> {
        clear(context)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // On Android 12 and later, without exact-alarm permission nothing is stored. clear has
        // already removed the old schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return mapOf("alarmVolumeZero" to isAlarmVolumeZero(context), "scheduledCount" to 0, "status" to "denied")
        }

        val now = System.currentTimeMillis()
        // Past entries are dropped, the rest sorted, and the earliest 20 kept. With 25 future
        // entries, the 5 latest are discarded.
        val schedule = entries
            .filter { it.fireAt.toLong() > now }
            .sortedBy { it.fireAt }
            .take(MAX_ALARMS)
        // No future entries still reports "armed", with a count of 0.
        if (schedule.isEmpty()) {
            return mapOf("alarmVolumeZero" to isAlarmVolumeZero(context), "scheduledCount" to 0, "status" to "armed")
        }

        val array = JSONArray()
        schedule.forEach { array.put(it.toJson()) }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // clear has already incremented the counter, so a stored 4 becomes 5 there and 6 here.
        // Every pending intent from before is stale.
        val generation = prefs.getLong(KEY_GENERATION, 0L) + 1L
        prefs.edit().putLong(KEY_GENERATION, generation).putString(KEY_SCHEDULE, array.toString()).apply()

        return try {
            // Only the head entry is armed. Later entries are armed one at a time as each alarm is
            // consumed.
            scheduleNext(context, generation, array)
            scheduleBackup(context, generation, array)
            mapOf("alarmVolumeZero" to isAlarmVolumeZero(context), "scheduledCount" to schedule.size, "status" to "armed")
        } catch (_: SecurityException) {
            clear(context)
            mapOf("alarmVolumeZero" to isAlarmVolumeZero(context), "scheduledCount" to 0, "status" to "denied")
        } catch (_: Exception) {
            clear(context)
            mapOf("alarmVolumeZero" to isAlarmVolumeZero(context), "scheduledCount" to 0, "status" to "failed")
        }
    }

    /**
     * Incrementing the generation makes consumeDue and consumeBackupDue reject any broadcast still
     * in flight. Cancelling with generation 0 works because pending-intent matching ignores
     * extras, and the request code and component are fixed.
     */
    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_GENERATION, prefs.getLong(KEY_GENERATION, 0L) + 1L).remove(KEY_SCHEDULE).apply()
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context, 0L))
        context.getSystemService(AlarmManager::class.java).cancel(backupIntent(context, 0L))
        context.getSystemService(NotificationManager::class.java).cancel(BACKUP_NOTIFICATION_ID)
    }

    /**
     * A broadcast whose generation differs from the stored one belongs to a replaced or cleared
     * schedule and is ignored.
     */
    fun consumeDue(context: Context, generation: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (generation != prefs.getLong(KEY_GENERATION, -1L)) return
        // The primary fired, so the pending backup for this entry is cancelled. It is re-set below
        // for the next head.
        context.getSystemService(AlarmManager::class.java).cancel(backupIntent(context, generation))
        val schedule = readSchedule(prefs.getString(KEY_SCHEDULE, "[]"))
        val remaining = JSONArray()
        // A 1-second tolerance treats an entry at now+800 ms as due, absorbing slight early
        // delivery.
        val horizon = System.currentTimeMillis() + 1_000L
        var dueEntry: JSONObject? = null
        for (i in 0 until schedule.length()) {
            val entry = schedule.optJSONObject(i) ?: continue
            // Every due entry is removed. If several are due, dueEntry ends as the last one in
            // array order (the latest, since the array is sorted), and only that one plays.
            if (entry.optLong("fireAt") <= horizon) dueEntry = entry else remaining.put(entry)
        }
        prefs.edit().putString(KEY_SCHEDULE, remaining.toString()).apply()
        // Rearm failures are swallowed, so playback of the due entry still starts.
        try { scheduleNext(context, generation, remaining) } catch (_: Exception) {}
        try { scheduleBackup(context, generation, remaining) } catch (_: Exception) {}
        dueEntry?.let { startPlayback(context, it) }
    }

    /**
     * Reached when the backup alarm fires, 10 seconds or more after the head's fireAt.
     */
    fun consumeBackupDue(context: Context, generation: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (generation != prefs.getLong(KEY_GENERATION, -1L)) return

        val schedule = readSchedule(prefs.getString(KEY_SCHEDULE, "[]"))
        val remaining = JSONArray()
        val horizon = System.currentTimeMillis() + 1_000L
        var dueEntry: JSONObject? = null
        for (i in 0 until schedule.length()) {
            val entry = schedule.optJSONObject(i) ?: continue
            if (entry.optLong("fireAt") <= horizon) dueEntry = entry else remaining.put(entry)
        }
        // Nothing is due, so the head still lies ahead. The backup is re-set for the unchanged
        // schedule and nothing is shown.
        if (dueEntry == null) {
            try { scheduleBackup(context, generation, schedule) } catch (_: Exception) {}
            return
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Cancelling the primary keeps it from also firing for the entry handled here.
        alarmManager.cancel(alarmIntent(context, generation))
        prefs.edit().putString(KEY_SCHEDULE, remaining.toString()).apply()
        // The exact alarm is re-set only where permitted. The backup uses setAndAllowWhileIdle,
        // which needs no exact-alarm permission, so it is re-set regardless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            try { scheduleNext(context, generation, remaining) } catch (_: Exception) {}
        }
        try { scheduleBackup(context, generation, remaining) } catch (_: Exception) {}
        // The backup path posts a silent notification instead of starting the playback service.
        showBackupNotification(context, dueEntry)
    }

    /**
     * Keeps the stored generation, so recreated intents still match it. Entries at or before now
     * are dropped without playing (no 1-second horizon here), and the remaining head is rearmed.
     */
    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val generation = prefs.getLong(KEY_GENERATION, 0L)
        val schedule = readSchedule(prefs.getString(KEY_SCHEDULE, "[]"))
        // An empty schedule returns early, leaving any existing alarms untouched.
        if (schedule.length() == 0) return
        val remaining = JSONArray()
        val now = System.currentTimeMillis()
        for (i in 0 until schedule.length()) {
            val entry = schedule.optJSONObject(i) ?: continue
            if (entry.optLong("fireAt") > now) remaining.put(entry)
        }
        prefs.edit().putString(KEY_SCHEDULE, remaining.toString()).apply()
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        alarmManager.cancel(alarmIntent(context, generation))
        alarmManager.cancel(backupIntent(context, generation))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            try { scheduleNext(context, generation, remaining) } catch (_: Exception) {}
        }
        try { scheduleBackup(context, generation, remaining) } catch (_: Exception) {}
    }

    /**
     * Cancels the alarm notification even when the gate defers the service stop.
     */
    fun stopPlayback(context: Context) {
        stopService(context)
        context.getSystemService(NotificationManager::class.java).cancel(ALARM_NOTIFICATION_ID)
    }

    /**
     * The service is stopped only when the gate reports no pending start. Otherwise the gate
     * records the request and the service learns of it through foregroundStarted.
     */
    fun stopService(context: Context) {
        if (CompletionAlarmStartGate.requestStop()) {
            context.stopService(Intent(context, PomodoroCompletionAlarmService::class.java))
        }
    }

    /**
     * "audible" is true only when the alarm stream volume is above 0. maxVolume gives the scale
     * for currentVolume.
     */
    fun audioStatus(context: Context): Map<String, Any?> {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val stream = AudioManager.STREAM_ALARM
        val maxVolume = audioManager.getStreamMaxVolume(stream)
        val currentVolume = audioManager.getStreamVolume(stream)
        return mapOf(
            "audible" to (currentVolume > 0),
            "currentVolume" to currentVolume,
            "maxVolume" to maxVolume,
        )
    }

    private fun isAlarmVolumeZero(context: Context): Boolean {
        return context.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM) <= 0
    }

    /**
     * An empty array arms nothing. An overdue head is pushed to now+100 ms, so an entry 5 seconds
     * late fires almost at once instead of at a past time.
     */
    private fun scheduleNext(context: Context, generation: Long, schedule: JSONArray) {
        val entry = schedule.optJSONObject(0) ?: return
        val fireAt = entry.optLong("fireAt").coerceAtLeast(System.currentTimeMillis() + 100L)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(fireAt, contentIntent(context)),
            alarmIntent(context, generation),
        )
    }

    private fun scheduleBackup(context: Context, generation: Long, schedule: JSONArray) {
        val entry = schedule.optJSONObject(0) ?: return
        // Example: head fireAt T gives T+10,000 ms. If that is already past, it is pushed to
        // now+100 ms.
        val fireAt = (entry.optLong("fireAt") + BACKUP_GRACE_MS).coerceAtLeast(System.currentTimeMillis() + 100L)
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            fireAt,
            backupIntent(context, generation),
        )
    }

    /**
     * Null or malformed stored JSON yields an empty array, so callers treat a corrupt schedule as
     * empty.
     */
    private fun readSchedule(encoded: String?): JSONArray {
        return try {
            JSONArray(encoded ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT means there is only one primary pending
     * intent. Rearming replaces its generation extra, and clear can cancel it with any generation.
     */
    private fun alarmIntent(context: Context, generation: Long): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST_CODE,
            Intent(context, PomodoroCompletionAlarmReceiver::class.java)
                .setPackage(context.packageName)
                .putExtra(ALARM_GENERATION_EXTRA, generation),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Same single-intent scheme as alarmIntent, with its own request code and receiver, so primary
     * and backup are cancelled independently.
     */
    private fun backupIntent(context: Context, generation: Long): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            BACKUP_REQUEST_CODE,
            Intent(context, PomodoroCompletionAlarmBackupReceiver::class.java)
                .setPackage(context.packageName)
                .putExtra(ALARM_GENERATION_EXTRA, generation),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun contentIntent(context: Context): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            data = Uri.parse(APP_URI)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } ?: Intent(Intent.ACTION_VIEW, Uri.parse(APP_URI)).apply {
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context,
            CONTENT_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The gate is told of the start before startForegroundService, so a stop arriving before the
     * service reports in is deferred. If the start throws, the count is undone and the silent
     * notification is shown instead.
     */
    private fun startPlayback(context: Context, entry: JSONObject) {
        val intent = Intent(context, PomodoroCompletionAlarmService::class.java)
            .setAction(ALARM_SERVICE_ACTION_PLAY)
            .putExtra(ALARM_ENTRY_EXTRA, entry.toString())
        CompletionAlarmStartGate.beginStart()
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (_: Exception) {
            CompletionAlarmStartGate.abandonStart()
            showBackupNotification(context, entry)
        }
    }

    internal fun showFallbackNotification(context: Context, entry: JSONObject) {
        showBackupNotification(context, entry)
    }

    /**
     * Android 13 and later without notification permission returns silently, so the backup path
     * then produces nothing visible.
     */
    private fun showBackupNotification(context: Context, entry: JSONObject) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only if missing, so its settings here apply only on first
        // creation.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(BACKUP_CHANNEL_ID) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    BACKUP_CHANNEL_ID,
                    "احتياط انتهاء المؤقت",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "إشعار صامت احتياطي عند تعذر تشغيل المنبّه الدقيق."
                    enableLights(true)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setShowBadge(false)
                    setSound(null, null)
                },
            )
        }

        // Silent, auto-cancelling, public on the lock screen. A missing title or body becomes an
        // empty string through optString.
        val notification = NotificationCompat.Builder(context, BACKUP_CHANNEL_ID)
            .setSmallIcon(resolveAppNotificationIcon(context))
            .setColor(Color.parseColor(ACCENT_COLOR))
            .setContentTitle(entry.optString("title"))
            .setContentText(entry.optString("body"))
            .setContentIntent(contentIntent(context))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()

        // A SecurityException from posting is swallowed.
        try {
            manager.notify(BACKUP_NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }
}
