/*
 * Expo record pairing a list id with its package names, which default to an empty list.
 */
package expo.modules.focusprotection

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
data class NativeProtectionList(
  @Field var id: String,
  @Field var packageNames: List<String> = listOf()
) : Record
