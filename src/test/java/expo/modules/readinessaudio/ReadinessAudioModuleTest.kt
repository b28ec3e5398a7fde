/*
 * Checks that ReadinessAudio's getMediaVolumeAsync answers the active stream's volume as a share
 * of its max. With a max of 15, music at 6 gives 0.4. In in-communication mode the voice-call
 * stream at 3 gives 0.2, and a max of 0 answers null.
 */
package expo.modules.readinessaudio

import android.content.Context
import android.media.AudioManager
import com.jaldemex.pomodoro.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadinessAudioModuleTest {
  private val application = RuntimeEnvironment.getApplication() as MainApplication
  private val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @Test
  fun mediaVolumeIsTheActiveStreamsShareOfItsRangeAndNullWithoutRange() {
    shadowOf(audio).setStreamMaxVolume(15)
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0)
    assertEquals(0.4, application.reactHost.call("ReadinessAudio", "getMediaVolumeAsync") as Double, 1e-9)

    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertEquals(0.2, application.reactHost.call("ReadinessAudio", "getMediaVolumeAsync") as Double, 1e-9)

    shadowOf(audio).setStreamMaxVolume(0)
    assertNull(application.reactHost.call("ReadinessAudio", "getMediaVolumeAsync"))
  }
}
