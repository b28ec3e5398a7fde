/*
 * Holds the settings for a timer notification and converts them in three ways: from a
 * LiveUpdateOptions record, to a JSONObject, and back from one. Both from() paths treat endsAt the
 * same way and keep it only when it is above zero, so a zero or missing end time becomes null.
 * from(json) throws on missing required fields. The labels and flags read with optString or
 * optBoolean fall back to defaults instead.
 */
package expo.modules.pomodoroliveupdate

import org.json.JSONObject

internal data class NotificationOptions(
  val endsAt: Long?,
  val phaseStartedAt: Long,
  val phaseDurationSeconds: Double,
  val title: String,
  val subtitle: String,
  val roundLabel: String,
  val ambientAudioLabel: String,
  val openAppLabel: String,
  val isOpenTimer: Boolean,
  val isPaused: Boolean,
  val isReady: Boolean,
  val timerValueSeconds: Double,
  val channelName: String,
  val channelDescription: String
) {
  fun toJson(): JSONObject {
    return JSONObject().apply {
      // A null endsAt is written as JSONObject.NULL so the key stays present. Reading it back with
      // optDouble gives NaN, which from(json) turns into null again.
      if (endsAt == null) put("endsAt", JSONObject.NULL) else put("endsAt", endsAt)
      put("phaseStartedAt", phaseStartedAt)
      put("phaseDurationSeconds", phaseDurationSeconds)
      put("title", title)
      put("subtitle", subtitle)
      put("roundLabel", roundLabel)
      put("ambientAudioLabel", ambientAudioLabel)
      put("openAppLabel", openAppLabel)
      put("isOpenTimer", isOpenTimer)
      put("isPaused", isPaused)
      put("isReady", isReady)
      put("timerValueSeconds", timerValueSeconds)
      put("channelName", channelName)
      put("channelDescription", channelDescription)
    }
  }

  companion object {
    fun from(record: LiveUpdateOptions): NotificationOptions {
      return NotificationOptions(
        endsAt = record.endsAt?.toLong()?.takeIf { it > 0 },
        phaseStartedAt = record.phaseStartedAt.toLong(),
        phaseDurationSeconds = record.phaseDurationSeconds,
        title = record.title,
        subtitle = record.subtitle,
        roundLabel = record.roundLabel,
        ambientAudioLabel = record.ambientAudioLabel,
        openAppLabel = record.openAppLabel,
        isOpenTimer = record.isOpenTimer,
        isPaused = record.isPaused,
        isReady = record.isReady,
        timerValueSeconds = record.timerValueSeconds,
        channelName = record.channelName,
        channelDescription = record.channelDescription
      )
    }

    fun from(json: JSONObject): NotificationOptions {
      return NotificationOptions(
        endsAt = json.optDouble("endsAt").takeIf { !it.isNaN() && it > 0 }?.toLong(),
        phaseStartedAt = json.getDouble("phaseStartedAt").toLong(),
        phaseDurationSeconds = json.getDouble("phaseDurationSeconds"),
        title = json.getString("title"),
        subtitle = json.getString("subtitle"),
        roundLabel = json.getString("roundLabel"),
        ambientAudioLabel = json.optString("ambientAudioLabel", "موسيقى الخلفية"),
        openAppLabel = json.optString("openAppLabel", json.optString("startFocusLabel", "فتح التطبيق")),
        isOpenTimer = json.optBoolean("isOpenTimer"),
        isPaused = json.optBoolean("isPaused"),
        isReady = json.optBoolean("isReady"),
        timerValueSeconds = json.getDouble("timerValueSeconds"),
        channelName = json.getString("channelName"),
        channelDescription = json.getString("channelDescription")
      )
    }
  }
}
