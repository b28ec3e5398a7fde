/*
 * Shared fixtures for the focus protection tests. Module functions are reached by name through the
 * application's React host. Small builders create the native list, schedule and session records,
 * with minutes, weekdays and end times given as doubles. installLaunchableApp adds a package with
 * a launcher activity to Robolectric's package manager, and LocalNoonRule moves the time zone near
 * local noon. ProtectionRuntime connects the accessibility service, feeds it window events, and
 * keeps every service and shield it built so that release can destroy them.
 */
package expo.modules.focusprotection

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.jaldemex.pomodoro.MainApplication
import java.util.Calendar
import java.util.TimeZone
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

internal const val VIDEO = "com.example.video"
internal const val NOTES = "com.example.notes"
internal const val MINUTE_MS = 60_000L
/**
 * Derived from MINUTE_MS so it stays a Long: 3,600,000 ms.
 */
internal const val HOUR_MS = 60 * MINUTE_MS

internal val app: MainApplication
  get() = RuntimeEnvironment.getApplication() as MainApplication

internal fun call(function: String, vararg arguments: Any?): Any? =
  app.reactHost.call("FocusProtection", function, *arguments)

@Suppress("UNCHECKED_CAST")
internal fun status() = call("getStatusAsync") as Map<String, Any?>

/**
 * Runs everything queued on the main looper, so posted work and delivered broadcasts finish before
 * assertions run.
 */
internal fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

internal fun list(id: String, vararg packageNames: String) = NativeProtectionList(id, packageNames.toList())

/**
 * Start and end are minutes of the day, and weekdays run 0 to 6; both are passed as doubles. The
 * schedule id is the list id followed by -schedule.
 */
internal fun schedule(listId: String, startMinute: Int, endMinute: Int, vararg weekdays: Int) =
  NativeProtectionSchedule(endMinute.toDouble(), "$listId-schedule", listId, startMinute.toDouble(), weekdays.map { it.toDouble() })

/**
 * A null endsAt stays null through the conversion.
 */
internal fun session(listId: String, endsAt: Long? = null, commitmentMode: Boolean = false, active: Boolean = true) =
  NativeProtectionSession(active, commitmentMode, endsAt?.toDouble(), listId)

/**
 * Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6.
 */
internal fun weekdayOf(time: Long) = Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.DAY_OF_WEEK) - 1

internal fun installLaunchableApp(packageName: String, label: String, vararg categories: String) {
  val packageManager = shadowOf(app.packageManager)
  val applicationInfo = ApplicationInfo().apply {
    this.packageName = packageName
    // A nonLocalizedLabel is what getApplicationLabel returns, and that is the label the app list
    // sorts by.
    nonLocalizedLabel = label
  }
  packageManager.installPackage(PackageInfo().apply {
    this.packageName = packageName
    this.applicationInfo = applicationInfo
  })
  val component = ComponentName(packageName, "$packageName.MainActivity")
  // The activity carries the same ApplicationInfo, so a query that resolves to it reports this
  // package and label.
  packageManager.addActivityIfNotPresent(component).applicationInfo = applicationInfo
  packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
    addCategory(Intent.CATEGORY_LAUNCHER)
    // Extra categories, such as HOME, are added to the same filter beside LAUNCHER.
    categories.forEach(::addCategory)
  })
}

/**
 * Moves the default time zone so that local time is between 12:00 and 13:00: day keys and
 * schedules then never cross midnight while a test runs.
 */
class LocalNoonRule : ExternalResource() {
  /**
   * Captured when the rule is built, before before() changes the default.
   */
  private val original = TimeZone.getDefault()

  override fun before() {
    val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
    // The offset is 12 minus the UTC hour. At 15:xx UTC the zone is GMT-03:00, giving 12:xx
    // locally; at 01:xx UTC it is GMT+11:00. %+03d writes the sign and two digits.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)))
  }

  override fun after() = TimeZone.setDefault(original)
}

/** Connects the accessibility service as the system does, and finishes what a test opened. */
internal class ProtectionRuntime {
  private val services = mutableListOf<ServiceController<FocusProtectionAccessibilityService>>()
  private val shields = mutableListOf<ActivityController<FocusProtectionBlockActivity>>()

  lateinit var service: FocusProtectionAccessibilityService
    private set

  fun connect() {
    // Listing the component in secure settings is what lets status report the service as enabled.
    Settings.Secure.putString(
      app.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "com.jaldemex.pomodoro/expo.modules.focusprotection.FocusProtectionAccessibilityService",
    )
    val controller = Robolectric.buildService(FocusProtectionAccessibilityService::class.java).create()
    services += controller
    service = controller.get()
    // onServiceConnected is protected, so it is called through reflection, as the system would
    // call it after binding.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
      .apply { isAccessible = true }
      .invoke(service)
    idleMainLooper()
  }

  /**
   * Destroys the most recently connected service and drops it from the list, so release does not
   * destroy it a second time.
   */
  fun destroyService() = services.removeAt(services.lastIndex).destroy()

  fun windowChange(packageName: String, className: String = "$packageName.MainActivity") {
    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
      this.packageName = packageName
      this.className = className
      // An increasing uptime keeps each event newer than the last, since ProtectionForegroundState
      // ignores older events.
      eventTime = SystemClock.uptimeMillis()
    }
    service.onAccessibilityEvent(event)
    idleMainLooper()
  }

  /**
   * Pops the next started activity and returns it only if it is a shield; any other start is
   * consumed and dropped.
   */
  fun nextShieldStart(): Intent? = shadowOf(app).nextStartedActivity
    ?.takeIf { it.component?.className == FocusProtectionBlockActivity::class.java.name }

  /** The shield the service opens when [packageName]'s window comes to the front. */
  fun openShieldFor(packageName: String): FocusProtectionBlockActivity {
    // Clearing earlier starts ensures the shield checked next comes from this window change.
    shadowOf(app).clearNextStartedActivities()
    windowChange(packageName)
    val intent = checkNotNull(nextShieldStart()) { "no shield opened for $packageName" }
    // The controller is kept so that release can destroy the activity.
    return Robolectric.buildActivity(FocusProtectionBlockActivity::class.java, intent)
      .also { shields += it }
      .setup()
      .get()
  }

  fun release() {
    // Shields are destroyed before services.
    shields.forEach { it.destroy() }
    services.forEach { it.destroy() }
  }
}

