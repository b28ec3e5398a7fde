/*
 * Reports the current volume of the active output stream as a fraction from 0 to 1. It returns
 * null when the context, the audio service or the stream's volume range is unavailable.
 */
package expo.modules.readinessaudio

import android.content.Context
import android.media.AudioManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ReadinessAudioModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ReadinessAudio")

    AsyncFunction("getMediaVolumeAsync") {
      val context = appContext.reactContext ?: return@AsyncFunction null
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?:
        return@AsyncFunction null
      val stream = if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
        AudioManager.STREAM_VOICE_CALL
      } else {
        AudioManager.STREAM_MUSIC
      }
      val maximum = audioManager.getStreamMaxVolume(stream)
      if (maximum <= 0) {
        return@AsyncFunction null
      }
      // Example: a volume of 7 out of a maximum of 15 gives about 0.47.
      audioManager.getStreamVolume(stream).toDouble() / maximum
    }
  }
}
