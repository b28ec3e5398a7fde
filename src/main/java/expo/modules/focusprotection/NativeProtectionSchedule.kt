/*
 * Expo record for one schedule: its id, the list it targets, start and end minutes, and weekdays,
 * which default to an empty list.
 */
package expo.modules.focusprotection

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
data class NativeProtectionSchedule(
  @Field var endMinute: Double,
  @Field var id: String,
  @Field var listId: String,
  @Field var startMinute: Double,
  @Field var weekdays: List<Double> = emptyList()
) : Record
