/*
 * Expo record carrying protection settings: a required activeListId, with lists and schedules
 * defaulting to empty when omitted.
 */
package expo.modules.focusprotection

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
data class NativeProtectionConfiguration(
  @Field var activeListId: String,
  @Field var lists: List<NativeProtectionList> = listOf(),
  @Field var schedules: List<NativeProtectionSchedule> = listOf()
) : Record
