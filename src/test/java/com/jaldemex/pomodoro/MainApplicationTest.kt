/*
 * Checks what starting MainApplication leaves in the process and how the paywall screen is laid
 * out. The first test reads process-wide state: the icon font registered with ReactFontManager,
 * the live HandlerThreads named FrameDecoderExecutor, and the module names the React host built,
 * in PackageList order. The second builds the RevenueCat paywall activity and adds a view after
 * setup. It expects right-to-left direction on the window, the content root, every child and that
 * late view, while MainActivity stays left-to-right.
 */
package com.jaldemex.pomodoro

import android.graphics.Typeface
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.common.assets.ReactFontManager
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startRegistersFontCreatesDecoderThreadsAndBuildsHostFromPackageList() {
    val application = RuntimeEnvironment.getApplication() as MainApplication

    assertNotNull(ReactFontManager.getInstance().getTypeface("material-community", Typeface.NORMAL))
    // Thread.getAllStackTraces sees every live thread in the process, so any other HandlerThread
    // with this name prefix would also raise the count above four.
    val decoderThreads = Thread.getAllStackTraces().keys
      .filter { it is HandlerThread && it.name.startsWith("FrameDecoderExecutor") }
    assertEquals(4, decoderThreads.size)
    assertEquals(
      listOf("FocusProtection", "PomodoroLiveUpdate", "ReadinessAudio", "SmartNoonAudio"),
      application.reactHost.moduleNames,
    )
    // Reading reactHost twice must give the same instance, not a new host on each access.
    assertSame(application.reactHost, application.reactHost)
  }

  @Test
  fun paywallTurnsRightToLeftWithChildrenAddedLaterAndOtherActivitiesStayAsTheyAre() {
    val paywall = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
    val content = paywall.findViewById<ViewGroup>(android.R.id.content)
    val root = content.getChildAt(0) as ViewGroup
    val lateChild = TextView(paywall).also(root::addView)
    // Idling the main looper runs whatever was posted after the late child was added, before the
    // direction checks run.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(View.LAYOUT_DIRECTION_RTL, paywall.window.decorView.layoutDirection)
    // The raw direction tells a view set to RTL from one that only inherits it.
    assertEquals(View.LAYOUT_DIRECTION_RTL, root.rawLayoutDirection)
    assertTrue((0 until root.childCount).all { root.getChildAt(it).rawLayoutDirection == View.LAYOUT_DIRECTION_RTL })
    assertEquals(View.LAYOUT_DIRECTION_RTL, lateChild.rawLayoutDirection)

    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(View.LAYOUT_DIRECTION_LTR, main.window.decorView.layoutDirection)
  }
}
