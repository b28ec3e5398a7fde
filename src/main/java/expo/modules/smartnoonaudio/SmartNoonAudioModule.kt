/*
 * Puts the device into communication audio mode and routes it to a headset or the speaker, then
 * undoes it on request. startAsync saves the prior mode, speaker flag and route before changing
 * anything, and stop restores them. The saved mode marks ownership, so start and stop must
 * alternate. A failed start rolls back through stop.
 */
package expo.modules.smartnoonaudio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SmartNoonAudioModule : Module() {
  private var previousMode: Int? = null
  private var previousSpeaker = false
  private var previousDevice: AudioDeviceInfo? = null
  private var selectedDeviceId: Int? = null

  private fun manager() =
    (appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?:
      throw IllegalStateException("Audio service unavailable")

  private fun stop() {
    // Without a saved mode nothing was started, so a repeated or early stop returns silently.
    val mode = previousMode ?: return
    val audio = manager()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Only undo the route if it is still the one selected by startAsync.
      if (audio.communicationDevice?.id == selectedDeviceId) {
        // The earlier device is reused only if it is still offered; otherwise the route is
        // cleared.
        val restore = previousDevice?.takeIf { previous ->
          audio.availableCommunicationDevices.any { it.id == previous.id }
        }
        if (restore == null) {
          audio.clearCommunicationDevice()
        } else {
          audio.setCommunicationDevice(restore)
        }
      }
    } else {
      @Suppress("DEPRECATION")
      audio.isSpeakerphoneOn = previousSpeaker
    }
    // The mode is restored only if nothing else has switched it away from communication mode in
    // the meantime.
    if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = mode
    previousMode = null
    previousDevice = null
    selectedDeviceId = null
  }

  override fun definition() = ModuleDefinition {
    Name("SmartNoonAudio")

    AsyncFunction("startAsync") {
      // A second start before stop is rejected, so the first saved state is not overwritten.
      if (previousMode != null) throw IllegalStateException("Conversation audio already owned")
      val audio = manager()
      previousMode = audio.mode
      @Suppress("DEPRECATION")
      previousSpeaker = audio.isSpeakerphoneOn
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          previousDevice = audio.communicationDevice
        }
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val devices = audio.availableCommunicationDevices
          // Prefer a headset; otherwise fall back to the built-in speaker.
          val preferredTypes = listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
          )
          // Any headset type beats the speaker whatever the list order. If neither exists, no
          // device is set and selectedDeviceId stays null.
          val device = devices.firstOrNull { it.type in preferredTypes }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
          if (device != null) {
            if (!audio.setCommunicationDevice(device)) {
              throw IllegalStateException("Cannot select communication audio route")
            }
            selectedDeviceId = device.id
          }
        } else {
          @Suppress("DEPRECATION")
          if (!audio.isWiredHeadsetOn && !audio.isBluetoothScoOn) audio.isSpeakerphoneOn = true
        }
      } catch (failure: Exception) {
        // Rolling back here also resets previousMode, so a later start can still proceed after
        // this failure.
        stop()
        throw failure
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopAsync") {
      stop()
    }.runOnQueue(Queues.MAIN)
  }
}
