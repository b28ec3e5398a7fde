/*
 * Watches which window is in the foreground through accessibility events and keeps that in a
 * shared ProtectionForegroundState. It opens or dismisses FocusProtectionBlockActivity depending
 * on whether the observed package is in the blocked set. Every recheck and boundary timer runs on
 * a main-looper handler. Screen and clock broadcasts also trigger a re-evaluation. Each recheck
 * then reschedules itself for the next protection boundary. The companion exposes the connected
 * instance through a weak reference, so other code can ask for a refresh.
 */
package expo.modules.focusprotection

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class FocusProtectionAccessibilityService : AccessibilityService() {
  /**
   * The handler uses the main looper, so posted rechecks run on the main thread.
   */
  private val boundaryHandler = Handler(Looper.getMainLooper())
  private val foreground = ProtectionForegroundState()
  private var receiverRegistered = false

  /**
   * After each recheck this runnable schedules itself again, which forms a chain that moves from
   * one boundary to the next.
   */
  private val boundaryRecheck = Runnable {
    recheckObservedApp()
    scheduleNextBoundary()
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
    val packageName = event.packageName?.toString() ?: return
    // System and system UI windows are recorded as OTHER. The shield is left as it is.
    if (packageName == "android" || packageName == "com.android.systemui") {
      foreground.observe(
        ProtectionForegroundState.Window.OTHER,
        packageName,
        event.eventTime
      )
      return
    }

    if (packageName == applicationContext.packageName) {
      val className = event.className?.toString()
      // The shield counts as displayed when the block activity's window is the foreground. It also
      // counts when a plain dialog from this app appears while the block activity is showing.
      val displayingShield =
        className == FocusProtectionBlockActivity::class.java.name ||
          (
            FocusProtectionBlockActivity.isShowing() &&
              className in setOf("android.app.AlertDialog", "android.app.Dialog")
          )
      val changed = foreground.observe(
        if (displayingShield) {
          ProtectionForegroundState.Window.SHIELD
        } else {
          ProtectionForegroundState.Window.OTHER
        },
        packageName,
        event.eventTime
      )
      // Moving to any non-shield window of this app dismisses the shield, but only when observe
      // reports a change.
      if (changed && !displayingShield) FocusProtectionBlockActivity.dismissCurrent()
      return
    }

    // Critical packages are never evaluated for blocking. A change to one of them dismisses any
    // shield.
    if (isCriticalPackage(applicationContext, packageName)) {
      val changed = foreground.observe(
        ProtectionForegroundState.Window.OTHER,
        packageName,
        event.eventTime
      )
      if (changed) FocusProtectionBlockActivity.dismissCurrent()
      return
    }

    // Packages without a launcher entry are treated as helpers shown over the underlying app.
    if (!hasLauncherEntry(packageName)) {
      val changed = foreground.observe(
        ProtectionForegroundState.Window.HELPER,
        packageName,
        event.eventTime
      )
      if (changed) {
        // The underlying app is checked now and again 600 ms later. Removing the pending runnable
        // first collapses a burst of helper events into a single delayed recheck.
        recheckUnderlyingApp()
        boundaryHandler.removeCallbacks(helperRecheck)
        boundaryHandler.postDelayed(helperRecheck, HELPER_RECHECK_MS)
      }
      return
    }

    val changed = foreground.observe(
      ProtectionForegroundState.Window.APPLICATION,
      packageName,
      event.eventTime
    )
    // Evaluation runs only when observe reports a change, so repeated events for the same window
    // are skipped.
    if (changed) evaluatePackage(packageName)
  }

  private val helperRecheck = Runnable { recheckUnderlyingApp() }
  /**
   * This cache maps a package name to whether it has a launcher entry. It is emptied in
   * disconnect.
   */
  private val launcherEntries = HashMap<String, Boolean>()

  // Cached per package; a failed lookup counts as having a launcher entry.
  private fun hasLauncherEntry(packageName: String): Boolean =
    launcherEntries.getOrPut(packageName) {
      try {
        packageManager.getLaunchIntentForPackage(packageName) != null
      } catch (_: Exception) {
        true
      }
    }

  private fun recheckUnderlyingApp() {
    // This is the last package stored in the foreground state. If there is none, nothing is done.
    val packageName = foreground.packageName ?: return
    if (packageName in FocusProtectionPreferences.blockedPackages(applicationContext)) {
      evaluatePackage(packageName)
    }
  }

  private fun evaluatePackage(packageName: String) {
    // While the screen is not interactive, nothing is opened or dismissed.
    if (!isDeviceInteractive()) return
    if (packageName !in FocusProtectionPreferences.blockedPackages(applicationContext)) {
      FocusProtectionBlockActivity.dismissCurrent()
      return
    }
    // If the package lookup fails, the shield is opened with an empty label.
    val label = try {
      val info = packageManager.getApplicationInfo(packageName, 0)
      packageManager.getApplicationLabel(info).toString()
    } catch (_: Exception) {
      ""
    }
    FocusProtectionBlockActivity.open(applicationContext, packageName, label)
  }

  private fun recheckObservedApp() {
    // The current shield is validated first, and then the stored foreground package is evaluated
    // again.
    FocusProtectionBlockActivity.validateCurrent()
    foreground.packageName?.let(::evaluatePackage)
  }

  /**
   * A missing PowerManager counts as not interactive.
   */
  private fun isDeviceInteractive(): Boolean =
    getSystemService(PowerManager::class.java)?.isInteractive == true

  private fun scheduleNextBoundary() {
    boundaryHandler.removeCallbacks(boundaryRecheck)
    val now = System.currentTimeMillis()
    val boundary = FocusProtectionPreferences.nextProtectionBoundary(applicationContext, now)
      ?: return
    // The recheck fires 100 ms after the boundary and never sooner than 100 ms from now. A
    // boundary 5000 ms away gives 5100, and a boundary already 300 ms past gives 100. If no
    // boundary is returned, the earlier removeCallbacks leaves nothing scheduled.
    boundaryHandler.postDelayed(boundaryRecheck, (boundary - now + 100).coerceAtLeast(100))
  }

  private val clockReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == Intent.ACTION_SCREEN_OFF) {
        // When the screen goes off, the foreground is recorded as OTHER with an empty package. The
        // time uses uptimeMillis, the same time base as AccessibilityEvent.eventTime.
        foreground.observe(
          ProtectionForegroundState.Window.OTHER,
          "",
          SystemClock.uptimeMillis()
        )
      }
      // Every registered action, including screen on, user present and time or timezone changes,
      // leads to a full refresh.
      refreshConfiguration()
    }
  }

  private fun refreshConfiguration() {
    recheckObservedApp()
    scheduleNextBoundary()
  }

  private fun requestConfigurationRefresh() {
    // Posting to the main-looper handler lets callers on any thread request a refresh. Running
    // boundaryRecheck also reschedules the boundary timer.
    boundaryHandler.post(boundaryRecheck)
  }

  override fun onServiceConnected() {
    super.onServiceConnected()
    // A weak reference lets the companion reach this service without keeping it alive.
    current = WeakReference(this)
    notifyRuntimeChanged(applicationContext)
    foreground.clear()
    // The flag keeps the receiver from being registered twice when the service reconnects.
    if (!receiverRegistered) {
      val filter = IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_ON)
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_USER_PRESENT)
        addAction(Intent.ACTION_TIME_CHANGED)
        addAction(Intent.ACTION_TIMEZONE_CHANGED)
      }
      ContextCompat.registerReceiver(
        this,
        clockReceiver,
        filter,
        ContextCompat.RECEIVER_NOT_EXPORTED
      )
      receiverRegistered = true
    }
    recheckObservedApp()
    scheduleNextBoundary()
  }

  override fun onUnbind(intent: Intent?): Boolean {
    // disconnect can run from both onUnbind and onDestroy. The receiverRegistered flag and the
    // identity check on current mean a second call neither unregisters again nor sends the
    // notification again.
    disconnect(); return super.onUnbind(intent)
  }

  override fun onInterrupt() = Unit

  private fun disconnect() {
    boundaryHandler.removeCallbacks(boundaryRecheck)
    boundaryHandler.removeCallbacks(helperRecheck)
    launcherEntries.clear()
    foreground.clear()
    if (receiverRegistered) {
      unregisterReceiver(clockReceiver)
      receiverRegistered = false
    }
    // Only this instance clears the shared reference, so a newer connected instance is left in
    // place.
    if (current?.get() === this) {
      current = null
      FocusProtectionBlockActivity.dismissCurrent()
      notifyRuntimeChanged(applicationContext)
    }
  }

  override fun onDestroy() {
    disconnect(); super.onDestroy()
  }

  companion object {
    /**
     * Volatile makes a change from connect or disconnect visible to callers on other threads.
     */
    @Volatile
    private var current: WeakReference<FocusProtectionAccessibilityService>? = null

    fun isConnected(): Boolean =
      current?.get() != null

    /**
     * When no service is connected, this does nothing. Otherwise it queues a refresh on the
     * service's main-looper handler.
     */
    fun recheckCurrentApp() {
      current?.get()?.requestConfigurationRefresh()
    }

    fun configurationChanged() {
      current?.get()?.requestConfigurationRefresh()
    }
  }
}
