/*
 * Tracks the foreground application package from timestamped window events, where observe feeds
 * events in and clear resets both the package and the time cutoff.
 */
package expo.modules.focusprotection

internal class ProtectionForegroundState {
  var packageName: String? = null
    private set

  /**
   * Starting at the minimum means the first event is always accepted.
   */
  private var lastEventTime = Long.MIN_VALUE

  fun observe(window: Window, packageName: String, eventTime: Long): Boolean {
    // Events older than the last one seen are ignored.
    if (eventTime < lastEventTime) return false
    lastEventTime = eventTime

    when (window) {
      Window.APPLICATION -> this.packageName = packageName
      Window.OTHER -> this.packageName = null
      // Shield and helper windows keep the current package but still move the time cutoff forward.
      Window.SHIELD, Window.HELPER -> Unit
    }
    return true
  }

  fun clear() {
    packageName = null
    lastEventTime = Long.MIN_VALUE
  }

  enum class Window {
    APPLICATION,
    SHIELD,
    HELPER,
    OTHER
  }
}
