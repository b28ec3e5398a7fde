/*
 * Holds one alarm's settings, which Expo fills from JavaScript as a record, and converts them to a
 * JSONObject that uses the field names as keys.
 */
package expo.modules.pomodoroliveupdate

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import org.json.JSONObject

@OptimizedRecord
data class CompletionAlarmEntry(
    @Field var fireAt: Double,
    @Field var soundName: String,
    @Field var title: String,
    @Field var body: String,
    @Field var stopLabel: String,
    @Field var channelName: String,
    @Field var channelDescription: String,
) : Record {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // fireAt arrives as a Double and toLong truncates it toward zero, so 1700.9 is stored
            // as 1700.
            put("fireAt", fireAt.toLong())
            put("soundName", soundName)
            put("title", title)
            put("body", body)
            put("stopLabel", stopLabel)
            put("channelName", channelName)
            put("channelDescription", channelDescription)
        }
    }
}
