/*
 * The shield shown over a blocked app: the app's label, why and until when it is blocked, a
 * five-minute pause and a way back to the focus app. The companion opens it in its own task and
 * lets the accessibility service check, refresh or close the one showing.
 */
package expo.modules.focusprotection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

class FocusProtectionBlockActivity : Activity() {
  private var blockedPackage: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.focus_protection_block_activity)
    findViewById<Button>(R.id.focus_protection_block_pause).setOnClickListener { pauseProtection() }
    findViewById<Button>(R.id.focus_protection_block_return).setOnClickListener { returnToFocus() }
    current = WeakReference(this)
    show(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    show(intent)
  }

  override fun onDestroy() {
    if (current?.get() === this) current = null
    super.onDestroy()
  }

  private fun show(intent: Intent) {
    blockedPackage = intent.getStringExtra(EXTRA_PACKAGE)
    findViewById<TextView>(R.id.focus_protection_block_label).text = intent.getStringExtra(EXTRA_LABEL)
    validate()
  }

  // Closes the shield once its package is no longer blocked; otherwise refreshes the description.
  private fun validate() {
    val packageName = blockedPackage
    if (packageName == null || packageName !in FocusProtectionPreferences.blockedPackages(this)) {
      finish()
      return
    }
    findViewById<TextView>(R.id.focus_protection_block_description).text =
      FocusProtectionPreferences.blockDescription(this, packageName)
  }

  private fun pauseProtection() {
    if (FocusProtectionPreferences.pauseProtectionTemporarily(this) == null) {
      Toast.makeText(this, R.string.focus_protection_pause_refused, Toast.LENGTH_LONG).show()
      return
    }
    finish()
    FocusProtectionAccessibilityService.recheckCurrentApp()
  }

  private fun returnToFocus() {
    startActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_APP_URI))
        .setPackage(packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    finish()
  }

  companion object {
    private const val EXTRA_PACKAGE = "packageName"
    private const val EXTRA_LABEL = "label"

    @Volatile
    private var current: WeakReference<FocusProtectionBlockActivity>? = null

    @Volatile
    private var launchError = false

    /**
     * A start that throws is remembered as the launch error until a later start succeeds.
     */
    fun open(context: Context, packageName: String, label: String) {
      val intent = Intent(context, FocusProtectionBlockActivity::class.java)
        .putExtra(EXTRA_PACKAGE, packageName)
        .putExtra(EXTRA_LABEL, label)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      launchError = try {
        context.startActivity(intent)
        false
      } catch (_: Exception) {
        true
      }
    }

    fun dismissCurrent() {
      current?.get()?.finish()
    }

    fun validateCurrent() {
      current?.get()?.validate()
    }

    fun isShowing(): Boolean = current?.get()?.isFinishing == false

    fun hasLaunchError(): Boolean = launchError
  }
}
