/*
 * Tests the PomodoroLiveUpdate module's ongoing timer card and its scheduled updates under
 * Robolectric. LiveUpdateSchedule.replace takes a JSON array of steps, each with an at time in ms
 * and either an update event with options or an end event. It arms an alarm whose intent carries a
 * generation number, and firing that alarm applies the latest due step and arms the next one. The
 * card is read back by tag focus-timer-complete and id 0, and its text, chronometer, progress and
 * actions are checked against options built here. Host calls cover uptime, startOrUpdate, stop and
 * exact-alarm access.
 */
package expo.modules.pomodoroliveupdate

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.ReactHost
import com.jaldemex.pomodoro.MainApplication
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock

private const val MODULE = "PomodoroLiveUpdate"
private const val MINUTE = 60_000L
private const val HOUR = 60 * MINUTE

@RunWith(RobolectricTestRunner::class)
class PomodoroLiveUpdateModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host: ReactHost = app.reactHost
  private val alarmManager = app.getSystemService(AlarmManager::class.java)
  private val notificationManager = app.getSystemService(NotificationManager::class.java)
  /**
   * Fixed per test instance, since JUnit builds one instance per test. Every time in schedules and
   * options is an offset from it.
   */
  private val now = System.currentTimeMillis()

  @Before
  fun grantExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

  @Test
  fun getTimerUptimeMillisAnswersElapsedRealtimeIncludingDeepSleep() {
    // Deep sleep advances elapsedRealtime but not uptimeMillis. The second assertion proves the
    // two clocks differ, so the answer must come from elapsedRealtime.
    ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(3))

    val answer = host.call(MODULE, "getTimerUptimeMillis")

    assertEquals(SystemClock.elapsedRealtime().toDouble(), answer)
    assertTrue(SystemClock.elapsedRealtime() > SystemClock.uptimeMillis())
  }

  @Test
  fun startOrUpdateBelowAndroid16AnswersNotPostedAndKeepsCardAndSchedule() {
    // Old is due and applied by the alarm, and Next stays scheduled an hour ahead.
    val schedule = steps(update(now - 1_000, options("Old")), update(now + HOUR, options("Next")))
    LiveUpdateSchedule.replace(app, schedule)
    fireNextAlarm()

    // As the test name states, this runs below Android 16. There startOrUpdate answers posted and
    // promoted false and leaves the Old card and the Next alarm in place.
    val answer = host.call(MODULE, "startOrUpdateAsync", record("New", JSONArray().toString()))

    assertEquals(mapOf("posted" to false, "promoted" to false), answer)
    assertEquals("Old", card()!!.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(now + HOUR, shadowOf(alarmManager).scheduledAlarms.single().triggerAtMs)
  }

  @Test
  fun scheduleAppliesLatestDueUpdateKeepsLaterStepsAndEndCancelsCard() {
    LiveUpdateSchedule.replace(
      app,
      steps(update(now - 2_000, options("First")), update(now - 1_000, options("Second")), end(now + HOUR)),
    )
    // Remembered so the test can show that applying steps re-arms under the same generation.
    val generation = generationOf(shadowOf(alarmManager).scheduledAlarms.single())

    fireNextAlarm()

    // Both updates are due, and only the later one, Second, is shown. The end step an hour out
    // becomes the next alarm.
    assertEquals("Second", card()!!.extras.getString(Notification.EXTRA_TITLE))
    val next = shadowOf(alarmManager).scheduledAlarms.single()
    assertEquals(now + HOUR, next.triggerAtMs)
    assertEquals(generation, generationOf(next))

    // A due end step removes the card and arms nothing further.
    LiveUpdateSchedule.replace(app, steps(end(now - 1_000)))
    fireNextAlarm()

    assertNull(card())
    assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
  }

  @Test
  fun alarmOfReplacedGenerationChangesNothing() {
    LiveUpdateSchedule.replace(app, steps(update(now - 1_000, options("Stale"))))
    val stale = generationOf(shadowOf(alarmManager).scheduledAlarms.single())
    LiveUpdateSchedule.replace(app, steps(update(now - 1_000, options("Current")), end(now + HOUR)))

    // The second replace changed the generation, so an alarm carrying the old one leaves no card.
    // The current alarm then shows Current.
    deliverLiveUpdateAlarm(stale)

    assertNull(card())
    fireNextAlarm()
    assertEquals("Current", card()!!.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun runningCardWithEndCountsDownWithRemainingProgress() {
    val endsAt = now + 20 * MINUTE
    // The phase is 1 500 s and 20 min remain: 1 200 / 1 500 gives progress 80 of 100, with a
    // countdown chronometer to endsAt.
    val card = renderViaSchedule(options("Focus", endsAt = endsAt, phaseStartedAt = now - 5 * MINUTE))

    assertEquals("Focus", card.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Stay on task", card.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Round 2 of 4", card.extras.getString(Notification.EXTRA_SUB_TEXT))
    assertEquals(endsAt, card.`when`)
    assertTrue(card.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertTrue(card.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    assertEquals(80, card.extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(100, card.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals(Notification.FLAG_ONGOING_EVENT, card.flags and Notification.FLAG_ONGOING_EVENT)
    assertEquals(listOf("Ambient audio"), card.actions.map { it.title.toString() })
    // The ambient audio action opens the app link with panel=ambient-audio. Tapping the card opens
    // the root link as an activity.
    val ambientAudio = shadowOf(card.actions[0].actionIntent).savedIntent.data
    assertEquals(Uri.parse("pomodoro:///?panel=ambient-audio"), ambientAudio)
    assertEquals(Uri.parse("pomodoro:///"), shadowOf(card.contentIntent).savedIntent.data)
    assertTrue(shadowOf(card.contentIntent).isActivity)
  }

  @Test
  fun runningCardWithoutEndCountsUpFromPhaseStartWithoutProgress() {
    val startedAt = now - 7 * MINUTE
    // An open timer with no endsAt counts up from phaseStartedAt and has no progress bar (max 0).
    val card = renderViaSchedule(options("Open focus", phaseStartedAt = startedAt, isOpenTimer = true))

    assertEquals(startedAt, card.`when`)
    assertTrue(card.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertFalse(card.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    assertEquals(0, card.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals(listOf("Ambient audio"), card.actions.map { it.title.toString() })
  }

  @Test
  fun pausedOrReadyCardShowsRemainingTimeInTitleFixedProgressAndPlayAction() {
    // Paused with 125.6 s left: the title shows 02:06, and progress is 125.6 / 1 500 ≈ 8.4 %,
    // shown as 8.
    val paused = renderViaSchedule(options("Focus", isPaused = true, timerValueSeconds = 125.6))

    assertEquals("02:06 - Focus", paused.extras.getString(Notification.EXTRA_TITLE))
    assertFalse(paused.extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
    assertFalse(paused.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertEquals(8, paused.extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(100, paused.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    // Paused cards add the Start action, which opens the app's root link.
    assertEquals(listOf("Ambient audio", "Start"), paused.actions.map { it.title.toString() })
    assertEquals(Uri.parse("pomodoro:///"), shadowOf(paused.actions[1].actionIntent).savedIntent.data)

    // A ready open timer also gets a 00:00 title, the Start action and no progress bar.
    val readyOpen =
      renderViaSchedule(options("Open focus", isReady = true, isOpenTimer = true, timerValueSeconds = 0.0))

    assertEquals("00:00 - Open focus", readyOpen.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(0, readyOpen.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals(listOf("Ambient audio", "Start"), readyOpen.actions.map { it.title.toString() })
  }

  @Test
  fun stopAsyncCancelsCardAndAlarmSoInFlightAlarmIsIgnored() {
    val schedule = steps(update(now - 1_000, options("Focus")), update(now + HOUR, options("Next")))
    LiveUpdateSchedule.replace(app, schedule)
    fireNextAlarm()
    val generation = generationOf(shadowOf(alarmManager).scheduledAlarms.single())

    // stop clears both the card and the alarm. A generation delivered afterwards changes nothing.
    host.call(MODULE, "stopAsync")

    assertNull(card())
    assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    deliverLiveUpdateAlarm(generation)
    assertNull(card())
    assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
  }

  @Test
  fun exactAlarmAccessIsReportedAndItsSettingsOpenOnlyWhenResolvable() {
    assertEquals(true, host.call(MODULE, "isExactAlarmAccessGrantedAsync"))
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals(false, host.call(MODULE, "isExactAlarmAccessGrantedAsync"))

    // No activity resolves the settings action yet, so open answers false and starts nothing.
    assertEquals(false, host.call(MODULE, "openExactAlarmAccessSettingsAsync"))
    assertNull(shadowOf(app).nextStartedActivity)

    val settings = ComponentName("com.android.settings", "com.android.settings.ExactAlarmSettings")
    // Registers a settings activity for the request action with the package scheme and default
    // category, so the intent resolves.
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      settings,
      IntentFilter(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("package")
      },
    )

    assertEquals(true, host.call(MODULE, "openExactAlarmAccessSettingsAsync"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
    assertEquals(Uri.parse("package:${app.packageName}"), started.data)
    // The activity opens with this package's URI in a new task.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun notificationOptionsSurviveJsonRoundTripWithAndWithoutEnd() {
    // Parses options JSON and converts it back. The result of toJson parses to an equal object,
    // and endsAt is null for JSON null and for 0.
    val open = NotificationOptions.from(options("Open", isOpenTimer = true))
    val timed = NotificationOptions.from(options("Timed", endsAt = now + MINUTE))

    assertNull(open.endsAt)
    assertEquals(open, NotificationOptions.from(open.toJson()))
    assertEquals(timed, NotificationOptions.from(timed.toJson()))
    assertEquals(now + MINUTE, timed.endsAt)
    assertNull(NotificationOptions.from(options("Zero").put("endsAt", 0)).endsAt)
  }

  /**
   * Builds the card options JSON. The phase is 1 500 s and starts five minutes before now unless
   * given, and a missing endsAt becomes JSON null.
   */
  private fun options(
    title: String,
    endsAt: Long? = null,
    phaseStartedAt: Long = now - 5 * MINUTE,
    isOpenTimer: Boolean = false,
    isPaused: Boolean = false,
    isReady: Boolean = false,
    timerValueSeconds: Double = 1_200.0,
  ): JSONObject = JSONObject()
    .put("endsAt", endsAt ?: JSONObject.NULL)
    .put("phaseStartedAt", phaseStartedAt)
    .put("phaseDurationSeconds", 1_500.0)
    .put("title", title)
    .put("subtitle", "Stay on task")
    .put("roundLabel", "Round 2 of 4")
    .put("ambientAudioLabel", "Ambient audio")
    .put("openAppLabel", "Start")
    .put("isOpenTimer", isOpenTimer)
    .put("isPaused", isPaused)
    .put("isReady", isReady)
    .put("timerValueSeconds", timerValueSeconds)
    .put("channelName", "Timer")
    .put("channelDescription", "Focus timer status")

  /**
   * The record startOrUpdateAsync takes: times are Double milliseconds, and the scheduled steps
   * travel as a JSON string.
   */
  private fun record(title: String, scheduledUpdatesJson: String) = LiveUpdateOptions(
    endsAt = (now + 20 * MINUTE).toDouble(),
    phaseStartedAt = (now - 5 * MINUTE).toDouble(),
    phaseDurationSeconds = 1_500.0,
    title = title,
    subtitle = "Stay on task",
    roundLabel = "Round 2 of 4",
    ambientAudioLabel = "Ambient audio",
    openAppLabel = "Start",
    isOpenTimer = false,
    isPaused = false,
    isReady = false,
    timerValueSeconds = 1_200.0,
    channelName = "Timer",
    channelDescription = "Focus timer status",
    scheduledUpdatesJson = scheduledUpdatesJson,
  )

  private fun update(at: Long, options: JSONObject) =
    JSONObject().put("at", at).put("event", "update").put("options", options)

  private fun end(at: Long) = JSONObject().put("at", at).put("event", "end")

  /**
   * Serializes steps as the JSON array string that replace takes.
   */
  private fun steps(vararg steps: JSONObject) = JSONArray(steps.toList()).toString()

  /**
   * Applies options through a one-step schedule that was due a second ago, then returns the
   * resulting card.
   */
  private fun renderViaSchedule(options: JSONObject): Notification {
    LiveUpdateSchedule.replace(app, steps(update(now - 1_000, options)))
    fireNextAlarm()
    return card()!!
  }

  /**
   * Fires the earliest scheduled alarm, then drains the main looper so the receiver has run.
   */
  private fun fireNextAlarm() {
    val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
    shadowOf(alarmManager).fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Sends the receiver an intent with only a generation extra, as a leftover alarm would deliver
   * it.
   */
  private fun deliverLiveUpdateAlarm(generation: Long) {
    app.sendBroadcast(Intent(app, PomodoroLiveUpdateReceiver::class.java).putExtra("generation", generation))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Returns -1 when the alarm intent has no generation extra.
   */
  private fun generationOf(alarm: ShadowAlarmManager.ScheduledAlarm) =
    shadowOf(alarm.operation).savedIntent.getLongExtra("generation", -1L)

  private fun card(): Notification? = shadowOf(notificationManager).getNotification("focus-timer-complete", 0)
}
