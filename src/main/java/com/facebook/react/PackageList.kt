/*
 * The app's package list, which autolinking generates in a full build: the Expo modules that the
 * React host creates for the JavaScript side.
 */
package com.facebook.react

import android.app.Application
import expo.modules.focusprotection.FocusProtectionModule
import expo.modules.kotlin.modules.Module
import expo.modules.pomodoroliveupdate.PomodoroLiveUpdateModule
import expo.modules.readinessaudio.ReadinessAudioModule
import expo.modules.smartnoonaudio.SmartNoonAudioModule

@Suppress("UNUSED_PARAMETER")
class PackageList(application: Application) {
  val packages: List<Class<out Module>> = listOf(
    FocusProtectionModule::class.java,
    PomodoroLiveUpdateModule::class.java,
    ReadinessAudioModule::class.java,
    SmartNoonAudioModule::class.java,
  )
}
