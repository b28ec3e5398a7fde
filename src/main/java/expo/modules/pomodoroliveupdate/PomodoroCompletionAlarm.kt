/*
 * Collects the completion alarm's private identifiers, such as channel IDs, notification IDs,
 * PendingIntent request codes, intent actions, extras keys and preference names. It also provides
 * a helper that chooses the small icon for app notifications, and holds the receivers of the
 * primary and backup alarms and the service that plays a due alarm.
 */
package expo.modules.pomodoroliveupdate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import org.json.JSONObject

internal const val ALARM_ACTION_OPEN = "pomodoro.alarm.OPEN"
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
internal const val ALARM_ENTRY_EXTRA = "alarmEntry"
internal const val ALARM_GENERATION_EXTRA = "alarmGeneration"
internal const val ALARM_NOTIFICATION_ID = 73010
private const val ALARM_PREFS_GENERATION = "generation"
private const val ALARM_PREFS_NAME = "pomodoro-completion-alarm-v1"
private const val ALARM_PREFS_SCHEDULE = "schedule"
private const val ALARM_REQUEST_CODE = 73001
internal const val ALARM_SERVICE_ACTION_PLAY = "pomodoro.alarm.PLAY"
private const val ALARM_SERVICE_ACTION_STOP = "pomodoro.alarm.STOP"
private const val ALARM_STOP_REQUEST_CODE = 73003
private const val ALERT_WINDOW_MS = 6500L
internal const val APP_URI = "pomodoro:///"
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

// The primary alarm of the head entry. After a reboot or an update of the app, the same receiver
// re-arms the stored schedule.
class PomodoroCompletionAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> CompletionAlarmSchedule.restore(context)
      else -> CompletionAlarmSchedule.consumeDue(context, intent.getLongExtra(ALARM_GENERATION_EXTRA, -1L))
    }
  }
}

class PomodoroCompletionAlarmBackupReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    CompletionAlarmSchedule.consumeBackupDue(context, intent.getLongExtra(ALARM_GENERATION_EXTRA, -1L))
  }
}

/*
 * Plays a due entry's sound in the foreground under a notification with the entry's texts and a
 * stop action, and stops itself once the alert window has passed. CompletionAlarmStartGate is
 * settled as soon as the service is in the foreground, so a stop that came meanwhile ends it.
 */
class PomodoroCompletionAlarmService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private val stopAfterAlert = Runnable { stopSelf() }
  private var player: CompletionAlarmSoundPlayer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val entry = JSONObject(intent?.getStringExtra(ALARM_ENTRY_EXTRA) ?: "{}")
    try {
      ServiceCompat.startForeground(
        this,
        ALARM_NOTIFICATION_ID,
        createNotification(entry),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0,
      )
    } catch (_: Exception) {
      // Without the foreground the sound can't play; the silent notification is shown instead.
      CompletionAlarmStartGate.abandonStart()
      CompletionAlarmSchedule.showFallbackNotification(this, entry)
      stopSelf()
      return START_NOT_STICKY
    }
    if (CompletionAlarmStartGate.foregroundStarted()) {
      stopSelf()
      return START_NOT_STICKY
    }
    val soundPlayer = player ?: CompletionAlarmSoundPlayer(this).also { player = it }
    soundPlayer.start(entry.optString("soundName"))
    handler.removeCallbacks(stopAfterAlert)
    handler.postDelayed(stopAfterAlert, ALERT_WINDOW_MS)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacks(stopAfterAlert)
    player?.close()
    player = null
    super.onDestroy()
  }

  // The channel's name and description follow the entry; the service plays the sound itself.
  private fun createNotification(entry: JSONObject): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(
          ALARM_CHANNEL_ID,
          entry.optString("channelName"),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          description = entry.optString("channelDescription")
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          setSound(null, null)
        },
      )
    }
    return NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
      .setSmallIcon(resolveAppNotificationIcon(this))
      .setColor(Color.parseColor(ACCENT_COLOR))
      .setContentTitle(entry.optString("title"))
      .setContentText(entry.optString("body"))
      .setContentIntent(actionIntent(ALARM_ACTION_OPEN, ALARM_CONTENT_REQUEST_CODE))
      .addAction(0, entry.optString("stopLabel"), actionIntent(ALARM_SERVICE_ACTION_STOP, ALARM_STOP_REQUEST_CODE))
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setSilent(true)
      .build()
  }

  private fun actionIntent(action: String, requestCode: Int): PendingIntent = PendingIntent.getBroadcast(
    this,
    requestCode,
    Intent(this, PomodoroCompletionAlarmActionReceiver::class.java).setAction(action).setPackage(packageName),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
}
