/*
 * Drives the completion-alarm side of the PomodoroLiveUpdate module through the React host under
 * Robolectric, the way JavaScript would: it replaces a schedule of entries, fires the shadow
 * AlarmManager's alarms, and then inspects alarms, notifications, stops and stored preferences.
 * Robolectric does not run the playback service the app queues, so tests build it from the queued
 * intent and keep the controller in services for teardown. An armed schedule shows up as a primary
 * alarm carrying AlarmClockInfo and a backup alarm 10 s later without it, and the helpers tell the
 * two apart by that field. armWithDueHead puts a head entry just under a second ahead, so that
 * firing it at once finds it due.
 */
package expo.modules.pomodoroliveupdate

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactHost
import com.jaldemex.pomodoro.MainApplication
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock

private const val MODULE = "PomodoroLiveUpdate"
private const val HOUR = 3_600_000L
/**
 * Notification ids the tests look up: the playback service's foreground card and the backup card.
 */
private const val ALARM_NOTIFICATION_ID = 73010
private const val BACKUP_NOTIFICATION_ID = 73011

/** Ahead of now, so replace keeps it, yet inside consumeDue's 1 s horizon when fired at once. */
private const val DUE_SOON_MS = 990L

@RunWith(RobolectricTestRunner::class)
class CompletionAlarmTest {
  /**
   * Robolectric's application is the app's MainApplication, and its reactHost holds the modules,
   * so each call here runs module code without JavaScript.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host: ReactHost = app.reactHost
  private val alarmManager = app.getSystemService(AlarmManager::class.java)
  private val notificationManager = app.getSystemService(NotificationManager::class.java)
  /**
   * Every service controller a test builds, so that destroyServices can destroy each one after the
   * test.
   */
  private val services = mutableListOf<ServiceController<PomodoroCompletionAlarmService>>()

  @Before
  fun setUp() {
    // Exact alarms and notification posting are allowed by default. A test that needs a denial
    // turns it off itself.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // CompletionAlarmStartGate is called as a single object, so its state can carry over between
    // tests in one run. Abandoning start repeatedly keeps starts left by earlier tests' fired
    // alarms from affecting stop calls here.
    repeat(10) { CompletionAlarmStartGate.abandonStart() }
  }

  @After
  fun destroyServices() = services.forEach { it.destroy() }

  @Test
  fun replaceKeepsEarliestTwentyFutureEntriesAndArmsHeadWithBackup() {
    val now = System.currentTimeMillis()
    // Twenty-five future entries an hour apart plus one past entry, given latest-first. The past
    // entry is dropped, only the earliest twenty count (scheduledCount 20), and the head is Entry
    // 1 at now + 1 h.
    val future = (1..25).map { entry(now + it * HOUR, "Entry $it") }
    val entries = listOf(entry(now - HOUR, "Past")) + future.reversed()
    // A nonzero alarm stream, so the answer reports alarmVolumeZero false.
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 4, 0)

    val answer = replace(entries)

    assertEquals(mapOf("alarmVolumeZero" to false, "scheduledCount" to 20, "status" to "armed"), answer)
    val primary = primaryAlarm()!!
    assertEquals(now + HOUR, primary.triggerAtMs)
    assertEquals(now + HOUR, primary.alarmClockInfo!!.triggerTime)
    // The alarm-clock show intent opens the app's root deep link.
    assertEquals(Uri.parse("pomodoro:///"), shadowOf(primary.alarmClockInfo!!.showIntent).savedIntent.data)
    // The backup trails the head by 10 s: now + 3 600 000 + 10 000 ms. It is also allowed to fire
    // while idle.
    assertEquals(now + HOUR + 10_000L, backupAlarm()!!.triggerAtMs)
    assertTrue(backupAlarm()!!.isAllowWhileIdle)
    // Only the head is armed: twenty entries still give just one primary alarm and one backup
    // alarm.
    assertEquals(2, alarms().size)
  }

  @Test
  fun replaceWithoutExactAlarmAccessIsDeniedAndDropsTheOldSchedule() {
    // Arms a schedule first, so the denied replace has an old schedule to drop.
    replace(listOf(entry(System.currentTimeMillis() + HOUR)))
    // Revokes exact-alarm access and mutes the alarm stream. The answer still reports the zero
    // volume alongside the denial.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)

    val answer = replace(listOf(entry(System.currentTimeMillis() + HOUR)))

    assertEquals(mapOf("alarmVolumeZero" to true, "scheduledCount" to 0, "status" to "denied"), answer)
    // The earlier pair of alarms is cancelled rather than left armed.
    assertTrue(alarms().isEmpty())
  }

  @Test
  fun firedAlarmPlaysEntryInForegroundArmsNextAndStopsFromNotification() {
    val later = System.currentTimeMillis() + HOUR
    // The head is due within a second, and a later entry titled Next follows it.
    armWithDueHead(entry(later, "Next"))

    // Firing the due head queues the playback service and arms the following entry in its place.
    fire(primaryAlarm()!!)

    assertEquals(later, primaryAlarm()!!.triggerAtMs)
    assertEquals(later + 10_000L, backupAlarm()!!.triggerAtMs)
    // The service is built from the queued intent because Robolectric does not run started
    // services.
    val service = startService(shadowOf(app).nextStartedService)
    val shadowService = shadowOf(service)
    // The foreground card takes its title, text, Stop label and channel name from the fired entry.
    assertEquals(ALARM_NOTIFICATION_ID, shadowService.lastForegroundNotificationId)
    val notification = shadowService.lastForegroundNotification
    assertEquals("Focus done", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Take a break", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Alarms", notificationManager.getNotificationChannel(notification.channelId).name)
    assertEquals(listOf("Stop"), notification.actions.map { it.title.toString() })
    assertFalse(shadowService.isStoppedBySelf)

    // The Stop action appears as a stopService for the playback service, not as the service
    // stopping itself.
    notification.actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(PomodoroCompletionAlarmService::class.java.name, nextStoppedService())

    // Tapping the card also stops playback and opens the app at its root link.
    notification.contentIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(nextStoppedService())
    assertEquals(Uri.parse("pomodoro:///"), shadowOf(app).nextStartedActivity.data)
  }

  @Test
  fun stopBeforeServiceStartsIsCarriedOutWhenItStartsUnlessTheStartIsStaleOrSuperseded() {
    armWithDueHead()
    fire(primaryAlarm()!!)

    // Stop arrives while the service is queued but not yet started.
    host.call(MODULE, "stopAndroidCompletionAlarmPlaybackAsync")

    // Nothing is stopped right away. Instead, the service stops itself as soon as it starts.
    assertNull(nextStoppedService())
    val service = startService(shadowOf(app).nextStartedService)
    assertTrue(shadowOf(service).isStoppedBySelf)

    armWithDueHead()
    fire(primaryAlarm()!!)
    // After 16 s the queued start counts as stale. Stop falls back to an immediate stopService,
    // and a service that starts after that keeps playing.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16))

    host.call(MODULE, "stopAndroidCompletionAlarmPlaybackAsync")

    assertNotNull(nextStoppedService())
    val lateService = startService(shadowOf(app).nextStartedService)
    assertFalse(shadowOf(lateService).isStoppedBySelf)

    armWithDueHead()
    fire(primaryAlarm()!!)
    // A stop followed by a newer firing: the stop belongs to the earlier start.
    host.call(MODULE, "stopAndroidCompletionAlarmPlaybackAsync")
    armWithDueHead()
    fire(primaryAlarm()!!)

    // Builds the service from the first queued intent, then delivers the second intent as startId
    // 2. The stop applied to the superseded start, so the service keeps playing.
    val restarted = startService(shadowOf(app).nextStartedService)
    restarted.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    assertFalse(shadowOf(restarted).isStoppedBySelf)
  }

  @Test
  fun firedAlarmSoundPlaysThreeTimesThenReleasesPlayerAndAudioFocus() {
    val players = mutableListOf<ShadowMediaPlayer>()
    // Every MediaPlayer reports a 500 ms duration, and each shadow created is collected so the
    // test can check that only one player exists.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    armWithDueHead()
    fire(primaryAlarm()!!)
    startService(shadowOf(app).nextStartedService)
    // Sound runs on its own looper thread named PomodoroAlarmSound, which the test advances
    // separately from the main looper.
    val soundLooper = shadowOf(
      ShadowLooper.getAllLoopers().single { it.thread.name == "PomodoroAlarmSound" && it.thread.isAlive },
    )
    val audioManager = shadowOf(app.getSystemService(AudioManager::class.java))

    // Plays of 500 ms, 1.2 s apart: the third ends at 3.9 s.
    soundLooper.idleFor(Duration.ofMillis(3500))
    // At 3.5 s the third play is still running and audio focus has not been abandoned.
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    assertNull(audioManager.lastAbandonedAudioFocusRequest)

    soundLooper.idleFor(Duration.ofMillis(500))
    // By 4 s the player has been released, and the focus request given up is the same one that was
    // taken.
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    assertEquals(audioManager.lastAudioFocusRequest.audioFocusRequest, audioManager.lastAbandonedAudioFocusRequest)
  }

  @Test
  fun serviceThatCannotEnterForegroundShowsSilentFallbackAndReleasesGate() {
    armWithDueHead()
    fire(primaryAlarm()!!)
    val controller = Robolectric
      .buildService(PomodoroCompletionAlarmService::class.java, shadowOf(app).nextStartedService)
      .also { services += it }
      .create()
    // startForeground throws, which simulates a service that is not allowed to enter the
    // foreground.
    shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))

    controller.startCommand(0, 1)

    // The service stops itself and posts the backup card for the entry instead.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertEquals("Focus done", backupNotification()!!.extras.getString(Notification.EXTRA_TITLE))
    // The start gate was released, so stop now issues stopService at once instead of waiting for a
    // start.
    host.call(MODULE, "stopAndroidCompletionAlarmPlaybackAsync")
    assertNotNull(nextStoppedService())
  }

  @Test
  fun backupAlarmShowsSilentNotificationForMissedEntryAndRearmsWhenNothingIsDue() {
    val later = System.currentTimeMillis() + HOUR
    replace(listOf(entry(later)))

    // The backup fires while the head is an hour ahead. Nothing is due, so no card is posted and
    // both alarms stay at the same times.
    fire(backupAlarm()!!)

    assertNull(backupNotification())
    assertEquals(later + 10_000L, backupAlarm()!!.triggerAtMs)
    assertEquals(later, primaryAlarm()!!.triggerAtMs)

    // The head is due but the primary never delivered it.
    armWithDueHead(entry(later, "Next"))
    fire(backupAlarm()!!)

    // The backup posts the entry's card on a channel with no sound and starts no service. It then
    // arms the next entry as primary plus backup.
    val backup = backupNotification()!!
    assertEquals("Focus done", backup.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Take a break", backup.extras.getString(Notification.EXTRA_TEXT))
    assertNull(notificationManager.getNotificationChannel(backup.channelId).sound)
    assertNull(shadowOf(app).peekNextStartedService())
    assertEquals(later, primaryAlarm()!!.triggerAtMs)
    assertEquals(later + 10_000L, backupAlarm()!!.triggerAtMs)
  }

  @Test
  fun bootBroadcastRearmsStoredScheduleWithoutPassedEntries() {
    val now = System.currentTimeMillis()
    replace(listOf(entry(now + HOUR), entry(now + 2 * HOUR)))
    // While the phone is off, the first entry's time passes and the armed alarms are lost.
    val prefs = app.getSharedPreferences("pomodoro-completion-alarm-v1", Context.MODE_PRIVATE)
    // The stored schedule is a JSON array under the key schedule in these preferences. The first
    // entry's fireAt is moved a minute into the past.
    val stored = JSONArray(prefs.getString("schedule", null))
    stored.getJSONObject(0).put("fireAt", now - 60_000L)
    prefs.edit().putString("schedule", stored.toString()).commit()
    alarms().forEach { alarmManager.cancel(it.operation!!) }

    // A boot broadcast limited to this package, drained on the main looper, re-arms from the
    // stored schedule.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    shadowOf(Looper.getMainLooper()).idle()

    // The passed entry is skipped rather than fired late, so the head is the second entry.
    assertEquals(now + 2 * HOUR, primaryAlarm()!!.triggerAtMs)
    assertEquals(now + 2 * HOUR + 10_000L, backupAlarm()!!.triggerAtMs)
    // Firing now finds nothing due within the 1 s horizon, so no service starts and the head stays
    // armed.
    fire(primaryAlarm()!!)
    assertNull(shadowOf(app).peekNextStartedService())
    assertEquals(now + 2 * HOUR, primaryAlarm()!!.triggerAtMs)
  }

  @Test
  fun cancelClearsBothAlarmsAndTheBackupNotification() {
    armWithDueHead(entry(System.currentTimeMillis() + HOUR))
    // Firing the backup on a due head puts up a backup card for cancel to clear.
    fire(backupAlarm()!!)
    assertNotNull(backupNotification())

    host.call(MODULE, "cancelAndroidCompletionAlarmScheduleAsync")

    assertTrue(alarms().isEmpty())
    assertNull(backupNotification())
  }

  @Test
  fun audioStatusReportsTheAlarmStream() {
    val audioManager = app.getSystemService(AudioManager::class.java)
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
    // Music is muted while the alarm stream is at 3. audible follows only the alarm stream.
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)

    assertEquals(
      mapOf("audible" to true, "currentVolume" to 3, "maxVolume" to max),
      host.call(MODULE, "getAndroidAlarmAudioStatusAsync"),
    )
    // The reverse case: the alarm stream is at 0 and music is up, and audible is false.
    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    assertEquals(false, (host.call(MODULE, "getAndroidAlarmAudioStatusAsync") as Map<*, *>)["audible"])
  }

  @Test
  fun stopPlaybackStopsRunningServiceAndRemovesItsNotification() {
    armWithDueHead()
    fire(primaryAlarm()!!)
    startService(shadowOf(app).nextStartedService)
    // The running service's foreground card is posted under the alarm id.
    assertNotNull(notificationManager.activeNotifications.singleOrNull { it.id == ALARM_NOTIFICATION_ID })

    host.call(MODULE, "stopAndroidCompletionAlarmPlaybackAsync")

    assertEquals(PomodoroCompletionAlarmService::class.java.name, nextStoppedService())
    assertNull(notificationManager.activeNotifications.singleOrNull { it.id == ALARM_NOTIFICATION_ID })
  }

  /**
   * The fire time is passed as a Double of epoch milliseconds. Focus done, Take a break, Stop and
   * Alarms are the values the notification and channel assertions look for.
   */
  private fun entry(fireAt: Long, title: String = "Focus done") =
    CompletionAlarmEntry(
      fireAt.toDouble(), "bell-chime.mp3", title, "Take a break", "Stop", "Alarms", "Timer alarms",
    )

  @Suppress("UNCHECKED_CAST")
  private fun replace(entries: List<CompletionAlarmEntry>) =
    host.call(MODULE, "replaceAndroidCompletionAlarmScheduleAsync", entries) as Map<String, Any?>

  /**
   * Replaces twice: first with an entry an hour out, then with a head DUE_SOON_MS ahead followed
   * by later. The count check fails the test if the head had already passed and was dropped; with
   * one later entry, 2 is expected.
   */
  private fun armWithDueHead(vararg later: CompletionAlarmEntry) {
    replace(listOf(entry(System.currentTimeMillis() + HOUR)))
    val answer = replace(listOf(entry(System.currentTimeMillis() + DUE_SOON_MS)) + later)
    assertEquals("the due entry must lie ahead when replace runs", 1 + later.size, answer["scheduledCount"])
  }

  /**
   * Primary and backup are told apart only by whether AlarmClockInfo is set. singleOrNull returns
   * null when none match or more than one does.
   */
  private fun primaryAlarm() = alarms().singleOrNull { it.alarmClockInfo != null }

  private fun backupAlarm() = alarms().singleOrNull { it.alarmClockInfo == null }

  private fun alarms() = shadowOf(alarmManager).scheduledAlarms

  /**
   * Drains the main looper after firing, so the receiver has run before the test asserts.
   */
  private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
    shadowOf(alarmManager).fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Checks that the queued intent is the PLAY action, then creates the service and delivers the
   * intent as startId 1.
   */
  private fun startService(intent: Intent): PomodoroCompletionAlarmService {
    assertEquals("pomodoro.alarm.PLAY", intent.action)
    return Robolectric.buildService(PomodoroCompletionAlarmService::class.java, intent)
      .also { services += it }
      .create()
      .startCommand(0, 1)
      .get()
  }

  private fun backupNotification(): Notification? =
    shadowOf(notificationManager).getNotification(BACKUP_NOTIFICATION_ID)

  /**
   * Pops the oldest stopService intent and returns its component's class name, or null if there is
   * none.
   */
  private fun nextStoppedService() = shadowOf(app).nextStoppedService?.component?.className
}
