/*
 * Expo record for a session on one list, holding active and commitment-mode flags and an optional
 * end time that defaults to null.
 */
package expo.modules.focusprotection

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
data class NativeProtectionSession(
  @Field var active: Boolean,
  @Field var commitmentMode: Boolean,
  @Field var endsAt: Double? = null,
  @Field var listId: String
) : Record
