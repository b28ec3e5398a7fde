/*
 * Checks in Robolectric that MainActivity uses the Expo delegate wrapper to host the "main"
 * component, and that pressing back finishes the activity instead of moving its task behind other
 * tasks.
 */
package com.jaldemex.pomodoro

import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun hostsMainComponentAndBackTakesTheDefaultPathOnAndroid12AndLater() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)

    // A task moved to the back would leave isFinishing false and set the shadow's flag, so the two
    // assertions together tell the two back paths apart.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
