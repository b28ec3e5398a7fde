/*
 * Shows a single ongoing, silent timer notification and removes it, and stores the options it last
 * showed as JSON in the schedule preferences under KEY_CURRENT. post writes those options, makes
 * sure the low-importance channel exists, then builds and shows the notification; cancel clears
 * the stored options and the notification. All posts share one tag and id, so each call replaces
 * the one before it. Options that are paused or ready give a static card, options with endsAt give
 * a countdown with progress, and all others give a count-up timer.
 */
package expo.modules.pomodoroliveupdate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.roundToInt

internal object LiveUpdateRenderer {
  /**
   * Every post and cancel uses this tag and id pair, so only one timer notification exists at a
   * time.
   */
  private const val NOTIFICATION_TAG = "focus-timer-complete"
  private const val NOTIFICATION_ID = 0
  private const val CHANNEL_ID = "focus-timer-status-v2"

  fun post(context: Context, options: NotificationOptions) {
    // The options are saved before the notification is shown, so the stored value matches what was
    // last shown.
    context.getSharedPreferences(LiveUpdateSchedule.PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(LiveUpdateSchedule.KEY_CURRENT, options.toJson().toString())
      .apply()
    ensureChannel(context, options)
    NotificationManagerCompat.from(context).notify(
      NOTIFICATION_TAG,
      NOTIFICATION_ID,
      createNotification(context, options),
    )
  }

  fun cancel(context: Context) {
    context.getSharedPreferences(LiveUpdateSchedule.PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(LiveUpdateSchedule.KEY_CURRENT)
      .apply()
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, NOTIFICATION_ID)
  }

  private fun ensureChannel(context: Context, options: NotificationOptions) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // Channel settings apply only when the channel is first created; if it already exists, later
    // channel names or descriptions are ignored.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return

    val channel = NotificationChannel(
      CHANNEL_ID,
      options.channelName,
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = options.channelDescription
      enableLights(false)
      enableVibration(false)
      setShowBadge(false)
      setSound(null, null)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    manager.createNotificationChannel(channel)
  }

  private fun createNotification(context: Context, options: NotificationOptions): Notification {
    // A paused or ready timer shows no live clock, so its remaining time goes into the title as
    // text.
    val title = if (options.isPaused || options.isReady) {
      "${formatTimerLabel(options.timerValueSeconds)} - ${options.title}"
    } else {
      options.title
    }
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(resolveNotificationIcon(context))
      .setColor(Color.parseColor(ACCENT_COLOR))
      .setContentTitle(title)
      .setContentText(options.subtitle)
      .setSubText(options.roundLabel)
      .setContentIntent(createContentIntent(context))
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSilent(true)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setRequestPromotedOngoing(true)

    // Paused or ready: no timestamp and a fixed progress bar, or no bar at all for an open timer
    // with no set length.
    if (options.isReady || options.isPaused) {
      builder.setShowWhen(false)
      if (!options.isOpenTimer) {
        builder.setStyle(createProgressStyle(options))
      }
    } else if (options.endsAt != null) {
      builder.setWhen(options.endsAt)
      builder.setShowWhen(true)
      builder.setUsesChronometer(true)
      builder.setChronometerCountDown(true)
      builder.setStyle(createProgressStyle(options))
    } else {
      // Running with no end time: count up from the phase start and show no progress bar.
      builder.setWhen(options.phaseStartedAt)
      builder.setShowWhen(true)
      builder.setUsesChronometer(true)
      builder.setChronometerCountDown(false)
    }

    // The ambient-audio action is always added and opens the app with a query that names that
    // panel.
    builder.addAction(NotificationCompat.Action.Builder(
      R.drawable.ic_live_volume_on,
      options.ambientAudioLabel,
      createNavigationIntent(context, AMBIENT_AUDIO_URI, AMBIENT_AUDIO_REQUEST_CODE),
    ).build())

    // A play action is added only when the timer is not running; it opens the app just as tapping
    // the card does.
    if (options.isReady || options.isPaused) {
      builder.addAction(NotificationCompat.Action.Builder(
        R.drawable.ic_live_play,
        options.openAppLabel,
        createContentIntent(context),
      ).build())
    }

    return builder.build()
  }

  private fun formatTimerLabel(timerValueSeconds: Double): String {
    // Negative values become zero before rounding. Example: 125.6 rounds to 126, giving "02:06";
    // over 99 minutes the minutes field grows past two digits.
    val seconds = timerValueSeconds.coerceAtLeast(0.0).roundToInt()
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return "${minutes.toString().padStart(2, '0')}:${remainingSeconds.toString().padStart(2, '0')}"
  }

  private fun createProgressStyle(options: NotificationOptions): NotificationCompat.ProgressStyle {
    // Clamped to at least 1 ms so the division below can never be by zero.
    val durationMs = (options.phaseDurationSeconds * 1_000.0).coerceAtLeast(1.0)
    val remainingMs = if (options.isPaused || options.isReady) {
      options.timerValueSeconds * 1_000.0
    } else {
      durationMs - (System.currentTimeMillis() - options.phaseStartedAt)
    }
    // The bar shows the fraction remaining, clamped to 0..100: 1 200 000 ms left of 1 500 000 gives
    // 80.
    val progress = ((remainingMs.coerceIn(0.0, durationMs) / durationMs) * 100).roundToInt()
    return NotificationCompat.ProgressStyle()
      .setStyledByProgress(true)
      .setProgress(progress)
      .addProgressSegment(
        NotificationCompat.ProgressStyle.Segment(100)
          .setColor(Color.parseColor(ACCENT_COLOR)),
      )
  }

  /**
   * Opens the app at its root route; request code 70 000 keeps this PendingIntent apart from the
   * ambient-audio one.
   */
  private fun createContentIntent(context: Context): PendingIntent = createNavigationIntent(
    context,
    ACTION_URI_BASE,
    70_000,
  )

  private fun createNavigationIntent(context: Context, uri: String, requestCode: Int): PendingIntent {
    // The package's launch intent is preferred, with the route URI as its data; if there is none,
    // a VIEW intent limited to this package is used. CLEAR_TOP with SINGLE_TOP sends the URI to an
    // existing activity instead of stacking a new one.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      data = Uri.parse(uri)
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    } ?: Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
      setPackage(context.packageName)
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    }

    return PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun resolveNotificationIcon(context: Context): Int {
    val iconId = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName,
    )
    // getIdentifier returns 0 when no such drawable exists, so the app's own icon is used instead.
    return if (iconId != 0) iconId else context.applicationInfo.icon
  }
}
