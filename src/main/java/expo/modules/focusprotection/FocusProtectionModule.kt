/*
 * Exposes focus-protection controls to JavaScript and relays a same-app broadcast as the
 * onRuntimeChanged event. Status and commands are built from FocusProtectionAccess,
 * FocusProtectionPreferences, FocusProtectionAccessibilityService and
 * FocusProtectionBlockActivity. Writes go to preferences first, and then the accessibility service
 * is told to reread them. The broadcast receiver is registered on the application context when
 * observation starts, and unregistered when observation stops or the module is destroyed.
 */
package expo.modules.focusprotection

import android.app.LocaleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FocusProtectionModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  /**
   * Non-null only while the receiver is registered, and holds the exact context it was registered
   * on so unregistering uses that same context.
   */
  private var runtimeObservationContext: Context? = null

  private val runtimeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Any broadcast matching the filter becomes an event with no payload; JavaScript is expected
      // to query status again.
      sendEvent("onRuntimeChanged", emptyMap())
    }
  }

  override fun definition() = ModuleDefinition {
    Name(MODULE_NAME)
    Events("onRuntimeChanged")

    OnStartObserving("onRuntimeChanged") {
      // Prevents a second registration of the same receiver if observation starts twice.
      if (runtimeObservationContext == null) {
        val applicationContext = context.applicationContext
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
          applicationContext,
          runtimeReceiver,
          IntentFilter(ACTION_RUNTIME_CHANGED),
          ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        runtimeObservationContext = applicationContext
      }
    }
    OnStopObserving("onRuntimeChanged") {
      stopRuntimeObservation()
    }
    OnDestroy { stopRuntimeObservation() }

    AsyncFunction("getPermissionEnvironmentAsync") {
      val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)?.systemLocales
          ?: Resources.getSystem().configuration.locales
      } else {
        Resources.getSystem().configuration.locales
      }
      // Reports only the first (preferred) locale as a BCP 47 language tag.
      val localeTag = if (locales.isEmpty) "" else locales[0].toLanguageTag()
      mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "sdkVersion" to Build.VERSION.SDK_INT,
        "systemLocale" to localeTag,
      )
    }

    AsyncFunction("getStatusAsync") {
      val serviceEnabled = FocusProtectionAccess.isServiceEnabled(context)
      val connected = FocusProtectionAccessibilityService.isConnected()
      val blockedPackages = FocusProtectionPreferences.blockedPackages(context)
      // A launch error of the block screen counts only when there is something to block.
      val enforcementError = FocusProtectionBlockActivity.hasLaunchError() && blockedPackages.isNotEmpty()
      val session = FocusProtectionPreferences.activeSession(context)
      mapOf(
        "authorizationStatus" to if (serviceEnabled) "authorized" else "denied",
        "platformAvailable" to true,
        "protectionActive" to (serviceEnabled && connected && !enforcementError && blockedPackages.isNotEmpty()),
        "serviceEnabled" to serviceEnabled,
        "serviceConnected" to connected,
        "enforcementError" to enforcementError,
        "sessionActive" to (serviceEnabled && connected && !enforcementError && session != null),
        "sessionCommitmentMode" to (session?.optBoolean("commitmentMode") == true),
        "sessionEndsAt" to session?.optLong("endsAt"),
        "temporaryAllowanceEndsAt" to FocusProtectionPreferences.temporaryAllowanceEndsAt(context),
      )
    }

    AsyncFunction("requestAuthorizationAsync") {
      if (FocusProtectionAccess.isServiceEnabled(context)) "authorized" else "denied"
    }

    AsyncFunction("openAuthorizationSettingsAsync") {
      // When the service works but the block screen failed to launch, the app's details page is
      // opened; otherwise the user is sent to accessibility settings to enable the service.
      val intent = if (
        FocusProtectionAccess.isServiceEnabled(context) &&
        FocusProtectionAccessibilityService.isConnected() &&
        FocusProtectionBlockActivity.hasLaunchError()
      ) {
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}"),
        )
      } else {
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
      }
      // NEW_TASK is needed because the activity is started from a non-activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Returns false instead of throwing when no settings screen can handle the intent.
      if (intent.resolveActivity(context.packageManager) == null) return@AsyncFunction false
      context.startActivity(intent)
      true
    }

    AsyncFunction("getInstalledAppsAsync") {
      FocusProtectionApps.load(context)
    }

    // These picker and selection functions return fixed values and ignore their argument.
    AsyncFunction("presentAppPickerAsync") { _: String ->
      mapOf("count" to 0, "saved" to false)
    }

    AsyncFunction("getSelectionCountAsync") { _: String -> 0 }

    AsyncFunction("deleteSelectionAsync") { _: String -> }

    AsyncFunction("syncConfigurationAsync") { configuration: NativeProtectionConfiguration ->
      FocusProtectionPreferences.writeConfiguration(context, configuration)
      // Written first so the service reads the new configuration when notified.
      FocusProtectionAccessibilityService.configurationChanged()
      true
    }

    AsyncFunction("setSessionAsync") { session: NativeProtectionSession ->
      FocusProtectionPreferences.writeSession(context, session)
      FocusProtectionAccessibilityService.configurationChanged()
      // Starting a session reports whether the service is connected to enforce it; ending one
      // always reports true.
      if (session.active) FocusProtectionAccessibilityService.isConnected() else true
    }

    AsyncFunction("endTemporaryAllowanceAsync") {
      FocusProtectionPreferences.endTemporaryAllowance(context)
      // Makes the service evaluate the foreground app again now that its allowance is gone.
      FocusProtectionAccessibilityService.recheckCurrentApp()
      true
    }
  }

  private fun stopRuntimeObservation() {
    // Does nothing when not registered; clearing the field lets the next start register again.
    runtimeObservationContext?.unregisterReceiver(runtimeReceiver)
    runtimeObservationContext = null
  }
}

/*
 * Holds the focus-protection constants and two helpers. notifyRuntimeChanged tells listeners
 * inside this app that runtime state changed. isCriticalPackage decides whether a package must
 * stay reachable, checking a fixed list first and only then querying the package manager.
 */
private const val MODULE_NAME = "FocusProtection"
internal const val OPEN_APP_URI = "pomodoro:///"
internal const val HELPER_RECHECK_MS = 600L
private const val PREFS_NAME = "jaldemex-focus-protection-v1"
private const val PREFS_TEMPORARY_ALLOWANCE = "temporaryProtectionPause-v1"
private const val PREFS_PAUSE_USAGE = "temporaryProtectionPauseUsage-v1"
/**
 * 5 × 60 × 1000 gives 300,000 ms, which is five minutes.
 */
private const val TEMPORARY_ALLOWANCE_DURATION_MS = 5L * 60L * 1000L
private const val ACTION_RUNTIME_CHANGED = "expo.modules.focusprotection.RUNTIME_CHANGED"
private const val PREFS_SESSION = "session"
private const val PREFS_CONFIGURATION = "configuration"

internal fun notifyRuntimeChanged(context: Context) {
  // setPackage limits delivery to receivers in this app's own package.
  context.sendBroadcast(Intent(ACTION_RUNTIME_CHANGED).setPackage(context.packageName))
}

// This app, core system packages, the default launcher and the default dialer are never blocked.
internal fun isCriticalPackage(context: Context, packageName: String): Boolean {
  if (packageName == context.packageName) {
    return true
  }
  if (packageName in setOf(
      "android",
      "com.android.systemui",
      "com.android.settings",
      "com.google.android.permissioncontroller",
      "com.android.permissioncontroller"
    )
  ) {
    return true
  }

  // If no home activity resolves, launcher is null, so it cannot equal the non-null packageName.
  val launcher = context.packageManager.resolveActivity(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
    0
  )?.activityInfo?.packageName
  if (packageName == launcher) {
    return true
  }

  val dialer = context.packageManager.resolveActivity(
    Intent(Intent.ACTION_DIAL),
    0
  )?.activityInfo?.packageName

  // If no dialer resolves, dialer is null and this returns false.
  return packageName == dialer
}
