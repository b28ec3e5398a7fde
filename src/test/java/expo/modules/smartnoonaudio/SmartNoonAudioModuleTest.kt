/*
 * Checks SmartNoonAudio's startAsync and stopAsync against Robolectric's shadow AudioManager,
 * whose device list and lock switch the tests set. Start enters in-communication mode and picks a
 * wired headset over the built-in speaker when both are listed. A second start while active
 * throws, and stop returns to normal mode with no communication device. When setting the device
 * fails, start throws and restores normal mode, and a later start succeeds once the device can be
 * set.
 */
package expo.modules.smartnoonaudio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.jaldemex.pomodoro.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmartNoonAudioModuleTest {
  private val application = RuntimeEnvironment.getApplication() as MainApplication
  private val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val host = application.reactHost

  /**
   * Builds a shadow AudioDeviceInfo with only its type set.
   */
  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Test
  fun startRoutesToHeadsetBeforeSpeakerRefusesSecondStartAndStopRestores() {
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)),
    )

    host.call("SmartNoonAudio", "startAsync")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.communicationDevice?.type)
    assertThrows(IllegalStateException::class.java) { host.call("SmartNoonAudio", "startAsync") }

    host.call("SmartNoonAudio", "stopAsync")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
  }

  @Test
  fun startWithoutHeadsetTakesSpeakerAndFailedRouteRollsBack() {
    shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    // Locking makes setting the communication device fail.
    shadowOf(audio).lockCommunicationDevice(true)

    assertThrows(IllegalStateException::class.java) { host.call("SmartNoonAudio", "startAsync") }
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)

    shadowOf(audio).lockCommunicationDevice(false)
    host.call("SmartNoonAudio", "startAsync")
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
  }
}
