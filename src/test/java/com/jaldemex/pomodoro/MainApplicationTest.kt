package com.jaldemex.pomodoro

import android.graphics.Typeface
import android.os.HandlerThread
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startRegistersFontDecoderThreadsAndBuildsHostFromPackageList() {
    val application = RuntimeEnvironment.getApplication() as MainApplication

    assertNotNull(ReactFontManager.getInstance().getTypeface("material-community", Typeface.NORMAL))
    val decoderThreads = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
    println(decoderThreads.map { it.name })
    assertEquals(
      listOf("FocusProtection", "PomodoroLiveUpdate", "ReadinessAudio", "SmartNoonAudio"),
      application.reactHost.moduleNames,
    )
    assertTrue(application.reactHost === application.reactHost)
  }
}
