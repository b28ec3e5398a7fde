/*
 * Drives the shield end to end through the FocusProtection module. Configuration and session go in
 * through module calls, ProtectionRuntime connects the accessibility service and feeds it window
 * changes, and each shield the service starts is built as a real activity whose buttons are
 * clicked. Every test begins with three launchable apps and a "focus" list that blocks the video
 * and settings packages. LocalNoonRule keeps local time near noon, so the day that pauses are
 * counted against does not change during a test. The last test exercises ProtectionForegroundState
 * on its own.
 */
package expo.modules.focusprotection

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FocusProtectionBlockingTest {
  private companion object {
    const val SETTINGS = "com.android.settings"
  }

  @get:Rule val localNoon = LocalNoonRule()
  /**
   * A fresh runtime for each test; release destroys the shields and services it built, so none of
   * them carries into the next test.
   */
  private val runtime = ProtectionRuntime()

  @Before
  fun installAppsAndConfigure() {
    installLaunchableApp(VIDEO, "Video")
    installLaunchableApp(NOTES, "Notes")
    installLaunchableApp(SETTINGS, "Settings")
    call(
      "syncConfigurationAsync",
      NativeProtectionConfiguration("focus", listOf(list("focus", VIDEO, SETTINGS))),
    )
  }

  @After
  fun release() = runtime.release()

  private fun TextView.string() = text.toString()

  /**
   * Idling after the click runs anything the click posted to the main looper before the test looks
   * at the result.
   */
  private fun FocusProtectionBlockActivity.click(id: Int) {
    findViewById<Button>(id).performClick()
    idleMainLooper()
  }

  @Test
  fun windowChangesOpenTheShieldForABlockedAppAndLeavingItDismissesTheShield() {
    call("setSessionAsync", session("focus"))
    runtime.connect()

    // Each pass opens a fresh shield over the video app, then moves to another window: notes,
    // which is not blocked; a settings class of the settings package, even though that package is
    // in the list; and this app's own activity. Every move must finish the shield and start no new
    // one.
    for ((packageName, className) in listOf(NOTES to "$NOTES.MainActivity", SETTINGS to "$SETTINGS.Settings",
      app.packageName to "com.jaldemex.pomodoro.MainActivity")) {
      val shield = runtime.openShieldFor(VIDEO)
      assertEquals(VIDEO, shield.intent.getStringExtra("packageName"))
      assertEquals("Video", shield.findViewById<TextView>(R.id.focus_protection_block_label).string())
      assertFalse(shield.isFinishing)

      runtime.windowChange(packageName, className)
      assertTrue(packageName, shield.isFinishing)
      assertNull(packageName, runtime.nextShieldStart())
    }
  }

  @Test
  fun shieldDescribesTheBlockAndPausesFiveMinutesThreeTimesADayOutsideCommitment() {
    // The session ends 90 minutes from now, and the shield's description is expected to name that
    // end as local HH:mm.
    val sessionEnd = System.currentTimeMillis() + 90 * MINUTE_MS
    call("setSessionAsync", session("focus", sessionEnd, commitmentMode = true))
    runtime.connect()

    val committed = runtime.openShieldFor(VIDEO)
    // Formatting uses the default time zone, which LocalNoonRule has moved.
    val until = SimpleDateFormat("HH:mm", Locale.US).format(Date(sessionEnd))
    assertEquals(
      "محظور بسبب جلسة التركيز حتى $until",
      committed.findViewById<TextView>(R.id.focus_protection_block_description).string(),
    )
    // In commitment mode pauseProtectionTemporarily returns null, so the shield stays open and
    // shows the pause-refused toast.
    committed.click(R.id.focus_protection_block_pause)
    assertFalse(committed.isFinishing)
    assertEquals("لا يمكن الإيقاف المؤقت الآن.", ShadowToast.getTextOfLatestToast())

    // Replacing the session with one that is not in commitment mode, but has the same end, keeps
    // the block and makes a pause possible.
    call("setSessionAsync", session("focus", sessionEnd))
    val before = System.currentTimeMillis()
    runtime.openShieldFor(VIDEO).apply {
      click(R.id.focus_protection_block_pause)
      assertTrue(isFinishing)
    }
    val pauseEnd = status()["temporaryAllowanceEndsAt"] as Long
    // The pause end is bracketed by the clock read before and after the click, plus five minutes.
    // For example, before = 1,000 means the end must be at least 301,000.
    assertTrue(pauseEnd in before + 5 * MINUTE_MS..System.currentTimeMillis() + 5 * MINUTE_MS)
    // One millisecond before the end nothing is blocked, and at the end itself the list applies
    // again, so the pause window excludes its end.
    assertEquals(emptySet<String>(), FocusProtectionPreferences.blockedPackages(app, pauseEnd - 1))
    assertEquals(setOf(VIDEO, SETTINGS), FocusProtectionPreferences.blockedPackages(app, pauseEnd))

    // The first pause and these two make three on the same day. Each endTemporaryAllowanceAsync
    // clears the running pause, so the video app is blocked again and a new shield can open.
    repeat(2) {
      call("endTemporaryAllowanceAsync")
      val shield = runtime.openShieldFor(VIDEO)
      shield.click(R.id.focus_protection_block_pause)
      assertTrue(shield.isFinishing)
    }
    // A fourth attempt on the same day is expected to be refused, so the test takes the daily
    // limit to be three.
    call("endTemporaryAllowanceAsync")
    val exhausted = runtime.openShieldFor(VIDEO)
    // Resetting the toasts ensures the next assertion sees only the toast from this click, not the
    // earlier refusal.
    ShadowToast.reset()
    exhausted.click(R.id.focus_protection_block_pause)
    assertFalse(exhausted.isFinishing)
    assertEquals("لا يمكن الإيقاف المؤقت الآن.", ShadowToast.getTextOfLatestToast())

    exhausted.click(R.id.focus_protection_block_return)
    assertTrue(exhausted.isFinishing)
    val back = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, back.action)
    assertEquals(Uri.parse("pomodoro:///"), back.data)
    assertEquals(app.packageName, back.`package`)
  }

  @Test
  fun endingThePauseBlocksTheCurrentAppAgain() {
    call("setSessionAsync", session("focus"))
    runtime.connect()
    // The pause finishes the shield and rechecks the current app; while the pause runs, no new
    // shield starts.
    runtime.openShieldFor(VIDEO).click(R.id.focus_protection_block_pause)
    assertNull(runtime.nextShieldStart())

    // Ending the pause reports true. Idling then lets the service recheck the video app, which is
    // still the foreground app, and open its shield again.
    assertEquals(true, call("endTemporaryAllowanceAsync"))
    idleMainLooper()

    assertNull(status()["temporaryAllowanceEndsAt"])
    assertEquals(VIDEO, runtime.nextShieldStart()?.getStringExtra("packageName"))
  }

  @Test
  fun helperWindowsRecheckTheAppBelowAndNothingOpensWhileTheScreenIsOff() {
    call("setSessionAsync", session("focus"))
    runtime.connect()
    runtime.openShieldFor(VIDEO)

    // A window from the keyboard package does not replace the app below it; the service rechecks
    // the video app and starts its shield again.
    runtime.windowChange("com.example.keyboard")
    assertEquals(VIDEO, runtime.nextShieldStart()?.getStringExtra("packageName"))

    // The test expects the screen-off and screen-on broadcasts by themselves to start no shield.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idleMainLooper()
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    idleMainLooper()
    assertNull(runtime.nextShieldStart())

    // While PowerManager reports the device as not interactive, even a window change to the
    // blocked app starts nothing.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    runtime.windowChange(VIDEO)
    assertNull(runtime.nextShieldStart())
  }

  @Test
  fun foregroundStateIgnoresOlderEventsAndKeepsTheAppUnderShieldAndHelperWindows() {
    // observe returns whether the event was taken; an event older than the last one taken (time 9
    // after time 10) is ignored.
    val state = ProtectionForegroundState()
    assertTrue(state.observe(ProtectionForegroundState.Window.APPLICATION, VIDEO, 10))
    assertFalse(state.observe(ProtectionForegroundState.Window.APPLICATION, NOTES, 9))
    assertEquals(VIDEO, state.packageName)

    // The shield's own window, which belongs to this app's package, and helper windows are taken
    // but keep the video app as the foreground package.
    assertTrue(state.observe(ProtectionForegroundState.Window.SHIELD, app.packageName, 10))
    assertTrue(state.observe(ProtectionForegroundState.Window.HELPER, "com.example.keyboard", 11))
    assertEquals(VIDEO, state.packageName)

    // An OTHER window clears the foreground package.
    assertTrue(state.observe(ProtectionForegroundState.Window.OTHER, "android", 12))
    assertNull(state.packageName)

    // clear also forgets the last event time, so an event at time 0 is taken again.
    state.clear()
    assertTrue(state.observe(ProtectionForegroundState.Window.APPLICATION, NOTES, 0))
    assertEquals(NOTES, state.packageName)
  }
}
