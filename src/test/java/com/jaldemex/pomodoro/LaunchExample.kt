/*
 * Starts the app as Android's launcher does, in Robolectric: the application, then the activity
 * that the manifest's launcher intent resolves to. It prints what started. Run it with
 * `mvn -B -q test -Dtest=LaunchExample` (the test suite leaves it out).
 */
package com.jaldemex.pomodoro

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    val application = RuntimeEnvironment.getApplication() as MainApplication
    val launchIntent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    val activityClass = Class.forName(launchIntent.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get() as MainActivity

    println("Started ${application.javaClass.name} and ${activity.javaClass.name}")
    println("Component hosted: ${activity.reactActivityDelegate.mainComponentName}")
    println("Modules the host created:")
    application.reactHost.moduleNames.forEach { name ->
      println("  $name: ${application.reactHost.functionNames(name).sorted().joinToString()}")
    }
  }
}
