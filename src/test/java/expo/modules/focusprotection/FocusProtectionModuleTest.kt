/*
 * Checks the FocusProtection module's functions, called by name through the React host, and the
 * timing rules behind them. The schedule tests call FocusProtectionPreferences directly with fixed
 * local times, where the tests treat day 8 as a Wednesday and day 9 as a Thursday, and weekdays
 * count from 0 for Sunday. Status and authorization, the settings launch, the app list, the fixed
 * picker answers, blocked-package sets, the listener's receiver lifetime, window edges, the next
 * protection boundary, block descriptions and the pause quota each get their own test.
 */
package expo.modules.focusprotection

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FocusProtectionModuleTest {
  @get:Rule val localNoon = LocalNoonRule()
  private val runtime = ProtectionRuntime()

  @After
  fun release() = runtime.release()

  @Test
  @Config(qualifiers = "ar-rSA")
  fun permissionEnvironmentReportsManufacturerSdkAndSystemLocale() {
    assertEquals(
      mapOf("manufacturer" to Build.MANUFACTURER, "sdkVersion" to 35, "systemLocale" to "ar-SA"),
      call("getPermissionEnvironmentAsync"),
    )
  }

  @Test
  fun statusAndAuthorizationFollowTheEnabledAndConnectedService() {
    // Before the service is listed in secure settings and connected, authorization reads as
    // denied.
    assertEquals("denied", call("requestAuthorizationAsync"))
    assertEquals("denied", status()["authorizationStatus"])

    call("syncConfigurationAsync", NativeProtectionConfiguration("focus", listOf(list("focus", VIDEO))))
    call("setSessionAsync", session("focus", commitmentMode = true))
    // connect lists the service in ENABLED_ACCESSIBILITY_SERVICES and calls onServiceConnected;
    // after that, status and authorization read as authorized.
    runtime.connect()

    assertEquals("authorized", call("requestAuthorizationAsync"))
    val status = status()
    assertEquals("authorized", status["authorizationStatus"])
    assertEquals(true, status["serviceEnabled"])
    assertEquals(true, status["serviceConnected"])
    assertEquals(false, status["enforcementError"])
    assertEquals(true, status["protectionActive"])
    assertEquals(true, status["sessionActive"])
    assertEquals(true, status["sessionCommitmentMode"])
  }

  @Test
  fun openAuthorizationSettingsStartsAccessibilitySettingsWhenTheyResolve() {
    // While no activity resolves the accessibility settings intent, the call returns false.
    assertEquals(false, call("openAuthorizationSettingsAsync"))

    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
      ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
          packageName = "com.android.settings"
          name = "com.android.settings.AccessibilitySettings"
        }
      },
    )

    assertEquals(true, call("openAuthorizationSettingsAsync"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)
    // The flag is checked with a bitmask, so other flags on the started intent do not affect the
    // assertion.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun installedAppsListLaunchableAppsByLabelWithoutThisAppAndTheHomeApp() {
    installLaunchableApp(VIDEO, "Video")
    installLaunchableApp(NOTES, "Notes")
    // The home app also has a launcher filter, yet the expected list leaves it out, just as it
    // leaves out this app. Notes comes before Video because the list is sorted by label.
    installLaunchableApp("com.example.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)

    assertEquals(
      listOf(
        mapOf("packageName" to NOTES, "label" to "Notes"),
        mapOf("packageName" to VIDEO, "label" to "Video"),
      ),
      call("getInstalledAppsAsync"),
    )
  }

  @Test
  fun pickerAndSelectionFunctionsGiveTheirFixedAnswers() {
    // The test expects the same results for any list id: count 0 and saved false, a selection
    // count of 0, and Unit from delete.
    assertEquals(mapOf("count" to 0, "saved" to false), call("presentAppPickerAsync", "focus"))
    assertEquals(0, call("getSelectionCountAsync", "focus"))
    assertEquals(Unit, call("deleteSelectionAsync", "focus"))
  }

  @Test
  fun blockedPackagesJoinTheSessionListAndTheSchedulesActiveNow() {
    val now = System.currentTimeMillis()
    // Today's weekday, with Sunday as 0, as used in the schedule weekday lists below.
    val today = weekdayOf(now)
    // LocalNoonRule puts local time between 12:00 and 13:00. The evening schedule, 11:00 to 06:00
    // and so wrapping past midnight, is active now. The other-day schedule is three weekdays away
    // and is not.
    val configuration = NativeProtectionConfiguration(
      "focus",
      listOf(list("focus", VIDEO), list("evening", NOTES), list("other-day", "com.example.chat")),
      listOf(
        schedule("evening", 11 * 60, 6 * 60, today),
        schedule("other-day", 0, 1439, (today + 3) % 7),
      ),
    )
    // With no session yet, only the list whose schedule is active now is blocked.
    assertEquals(true, call("syncConfigurationAsync", configuration))
    assertEquals(setOf(NOTES), FocusProtectionPreferences.blockedPackages(app))

    assertEquals(false, call("setSessionAsync", session("focus")))
    val written = System.currentTimeMillis()
    assertEquals(setOf(VIDEO, NOTES), FocusProtectionPreferences.blockedPackages(app))
    // A session with no endsAt gets an end twelve hours after the call, bracketed by the clock
    // read before and after it.
    assertTrue(status()["sessionEndsAt"] as Long in now + 12 * HOUR_MS..written + 12 * HOUR_MS)

    // An inactive session drops its list, leaving only the scheduled package.
    assertEquals(true, call("setSessionAsync", session("focus", active = false)))
    assertEquals(setOf(NOTES), FocusProtectionPreferences.blockedPackages(app))
  }

  @Test
  fun onRuntimeChangedFollowsTheServiceWhileObservedAndUnregistersWhenStoppedOrDestroyed() {
    val events = mutableListOf<Map<String, Any?>?>()
    val listener: (Map<String, Any?>?) -> Unit = { events += it }
    // Counts registered receivers that filter the module's RUNTIME_CHANGED action. Adding a
    // listener registers one; removing the listener or destroying the host unregisters it.
    fun runtimeReceivers() = shadowOf(app).registeredReceivers
      .count { it.intentFilter.hasAction("expo.modules.focusprotection.RUNTIME_CHANGED") }

    app.reactHost.addListener("FocusProtection", "onRuntimeChanged", listener)
    assertEquals(1, runtimeReceivers())

    runtime.connect()
    // Connecting the service delivers one event with an empty map.
    assertEquals(listOf(emptyMap<String, Any?>()), events)
    // Destroying the service delivers a second event once the main looper idles.
    runtime.destroyService()
    idleMainLooper()
    assertEquals(2, events.size)

    app.reactHost.removeListener("FocusProtection", "onRuntimeChanged", listener)
    assertEquals(0, runtimeReceivers())

    app.reactHost.addListener("FocusProtection", "onRuntimeChanged", listener)
    app.reactHost.destroy()
    assertEquals(0, runtimeReceivers())
    // With the host destroyed, no receiver remains, so connecting again adds no event.
    runtime.connect()
    assertEquals(2, events.size)
  }

  /**
   * Weekday number 3 in the schedules, which the tests take to be day 8.
   */
  private val wednesday = 3

  /**
   * A local time on a January 2025 day; clear() zeroes the seconds and milliseconds so times
   * compare exactly.
   */
  private fun at(dayOfJanuary2025: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
    clear()
    set(2025, Calendar.JANUARY, dayOfJanuary2025, hour, minute)
  }.timeInMillis

  /**
   * work blocks video from 09:00 to 17:00 and night blocks notes from 22:00 to 06:00, both on
   * Wednesdays only; this writes the configuration directly, without going through the module.
   */
  private fun configureWednesdaySchedules() = FocusProtectionPreferences.writeConfiguration(
    app,
    NativeProtectionConfiguration(
      "work",
      listOf(list("work", VIDEO), list("night", NOTES)),
      listOf(schedule("work", 9 * 60, 17 * 60, wednesday), schedule("night", 22 * 60, 6 * 60, wednesday)),
    ),
  )

  @Test
  fun sameDayWindowsEndExclusivelyAndOvernightWindowsReachIntoTheNextMorning() {
    configureWednesdaySchedules()
    // Start minutes are inclusive and end minutes exclusive: 09:00 blocks, 17:00 does not. The
    // overnight window belongs to its start day: Wednesday 05:00 is free, Thursday 05:59 still
    // blocks notes, and Thursday 22:00 is free because Thursday has no schedule.
    val expected = mapOf(
      at(8, 8, 59) to emptySet(),
      at(8, 9, 0) to setOf(VIDEO),
      at(8, 16, 59) to setOf(VIDEO),
      at(8, 17, 0) to emptySet(),
      at(8, 5, 0) to emptySet(),
      at(8, 22, 0) to setOf(NOTES),
      at(9, 5, 59) to setOf(NOTES),
      at(9, 6, 0) to emptySet(),
      at(9, 22, 0) to emptySet<String>(),
    )
    expected.forEach { (time, packages) ->
      assertEquals(Date(time).toString(), packages, FocusProtectionPreferences.blockedPackages(app, time))
    }
  }

  @Test
  fun nextProtectionBoundaryIsTheEarliestFutureScheduleEdgeSessionEndOrPauseEnd() {
    configureWednesdaySchedules()
    fun next(time: Long) = FocusProtectionPreferences.nextProtectionBoundary(app, time)

    // Inside a window, the next boundary is that window's end; at 17:00 it is the night start.
    // After the Thursday 06:00 end, the next edge is the following Wednesday's 09:00.
    assertEquals(at(8, 17, 0), next(at(8, 12, 0)))
    assertEquals(at(8, 22, 0), next(at(8, 17, 0)))
    assertEquals(at(9, 6, 0), next(at(9, 2, 0)))
    assertEquals(at(15, 9, 0), next(at(9, 6, 0)))

    // With a session until 13:00 and a pause at 12:50 that ends at 12:55, the earliest future edge
    // wins: first the pause end, then, once that has passed, the session end.
    FocusProtectionPreferences.writeSession(app, session("work", at(8, 13, 0)))
    assertEquals(at(8, 12, 55), FocusProtectionPreferences.pauseProtectionTemporarily(app, at(8, 12, 50)))
    assertEquals(at(8, 12, 55), next(at(8, 12, 50)))
    assertEquals(at(8, 13, 0), next(at(8, 12, 56)))
  }

  @Test
  fun scheduleBoundariesFollowLocalTimeOnClockChangeDays() {
    // On the day the Berlin clock moves forward, the boundaries must still fall at local 10:00 and
    // 11:00 for the weekday-0 schedule.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
    FocusProtectionPreferences.writeConfiguration(
      app,
      NativeProtectionConfiguration("work", listOf(list("work", VIDEO)), listOf(schedule("work", 10 * 60, 11 * 60, 0))),
    )
    fun march2025(day: Int, hour: Int) = Calendar.getInstance().apply {
      clear()
      set(2025, Calendar.MARCH, day, hour, 0)
    }.timeInMillis

    assertEquals(march2025(30, 10), FocusProtectionPreferences.nextProtectionBoundary(app, march2025(30, 8)))
    assertEquals(march2025(30, 11), FocusProtectionPreferences.nextProtectionBoundary(app, march2025(30, 10)))
  }

  @Test
  fun blockDescriptionNamesTheLaterOfSessionAndScheduleEnds() {
    // The video block ends at the later of the session end (13:00) and the work schedule end
    // (17:00), so 17:00 is named.
    configureWednesdaySchedules()
    FocusProtectionPreferences.writeSession(app, session("work", at(8, 13, 0)))

    assertEquals("محظور بسبب الجدول حتى 17:00", FocusProtectionPreferences.blockDescription(app, VIDEO, at(8, 12, 0)))
    assertEquals(at(9, 6, 0), FocusProtectionPreferences.blockEndsAt(app, NOTES, at(8, 23, 0)))
    // At 12:00 notes is not blocked yet, and the description falls back to the generic text.
    assertEquals("هذا التطبيق محظور أثناء التركيز.", FocusProtectionPreferences.blockDescription(app, NOTES, at(8, 12, 0)))
  }

  @Test
  fun pauseIsRefusedWithNothingBlockedOrAnUnreadableUsageRecordAndAllowedOnANewDay() {
    configureWednesdaySchedules()
    val noon = at(8, 12, 0)
    // Pause usage is stored as JSON in this private preference file, under a versioned key.
    val preferences = app.getSharedPreferences("jaldemex-focus-protection-v1", Context.MODE_PRIVATE)
    fun storeUsage(record: String) =
      preferences.edit().putString("temporaryProtectionPauseUsage-v1", record).commit()

    // At 18:00 nothing is blocked, so a pause is refused.
    assertNull(FocusProtectionPreferences.pauseProtectionTemporarily(app, at(8, 18, 0)))
    // Each of these records is expected to refuse the pause: text that is not JSON, a count stored
    // as a string, a count above the limit, a day in another format, and a missing day.
    listOf(
      "not json",
      """{"day":"2025-01-08","count":"1"}""",
      """{"day":"2025-01-08","count":4}""",
      """{"day":"8.1.2025","count":0}""",
      """{"count":0}""",
    ).forEach { record ->
      storeUsage(record)
      assertNull(record, FocusProtectionPreferences.pauseProtectionTemporarily(app, noon))
    }

    // A record from the previous day with its count spent resolves to today with zero pauses, so a
    // five-minute pause is granted.
    storeUsage("""{"day":"2025-01-07","count":3}""")
    assertEquals(noon + 5 * MINUTE_MS, FocusProtectionPreferences.pauseProtectionTemporarily(app, noon))
  }
}
