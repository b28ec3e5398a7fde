/*
 * Holds the timer card's settings, which Expo fills from JavaScript as a record, together with the
 * JSON list of updates scheduled for it. endsAt is absent for a timer with no end.
 */
package expo.modules.pomodoroliveupdate

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
data class LiveUpdateOptions(
    @Field var endsAt: Double? = null,
    @Field var phaseStartedAt: Double,
    @Field var phaseDurationSeconds: Double,
    @Field var title: String,
    @Field var subtitle: String,
    @Field var roundLabel: String,
    @Field var ambientAudioLabel: String,
    @Field var openAppLabel: String,
    @Field var isOpenTimer: Boolean,
    @Field var isPaused: Boolean,
    @Field var isReady: Boolean,
    @Field var timerValueSeconds: Double,
    @Field var channelName: String,
    @Field var channelDescription: String,
    @Field var scheduledUpdatesJson: String,
) : Record
