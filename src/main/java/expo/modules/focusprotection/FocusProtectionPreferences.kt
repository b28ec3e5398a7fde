/*
 * Keeps a focus-protection setup in private SharedPreferences as JSON strings and answers from it
 * which packages are blocked now, when the next change happens and how a block is described. The
 * setup holds lists of package names, weekly minute-of-day schedules and one session.
 * writeConfiguration and writeSession must run first; until then the readers return empty or null.
 * Every reader reparses the stored JSON on each call and treats unreadable data as absent. Reading
 * also cleans up, removing expired sessions and allowances as it finds them. A five-minute pause,
 * counted per day, lifts all blocking unless a commitment-mode session is active.
 */
package expo.modules.focusprotection

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object FocusProtectionPreferences {
  private const val PREFS_NAME = "jaldemex-focus-protection-v1"
  private const val TEMPORARY_PAUSE_KEY = "temporaryProtectionPause-v1"
  private const val TEMPORARY_PAUSE_USAGE_KEY = "temporaryProtectionPauseUsage-v1"
  /**
   * 5 × 60,000 = 300,000 ms.
   */
  private const val TEMPORARY_PAUSE_DURATION_MS = 5L * 60_000L

  /**
   * Each call replaces the whole stored configuration. Minutes and weekdays are written as plain
   * ints, which the schedule checks read back with optInt.
   */
  fun writeConfiguration(context: Context, configuration: NativeProtectionConfiguration) {
    val lists = JSONArray()
    configuration.lists.forEach { list ->
      lists.put(JSONObject()
        .put("id", list.id)
        .put("packageNames", JSONArray(list.packageNames)))
    }
    val schedules = JSONArray()
    configuration.schedules.forEach { schedule ->
      schedules.put(JSONObject()
        .put("endMinute", schedule.endMinute.toInt())
        .put("id", schedule.id)
        .put("listId", schedule.listId)
        .put("startMinute", schedule.startMinute.toInt())
        .put("weekdays", JSONArray(schedule.weekdays.map { it.toInt() })))
    }
    val configurationJson = JSONObject()
      .put("activeListId", configuration.activeListId)
      .put("lists", lists)
      .put("schedules", schedules)
    prefs(context).edit().putString("configuration", configurationJson.toString()).apply()
  }

  /**
   * When an active session has no end, it is stored ending 43,200,000 ms after the write. An
   * inactive session with no end keeps a JSON null.
   */
  fun writeSession(context: Context, session: NativeProtectionSession) {
    // Open-ended active sessions expire after 12 hours.
    val endsAt = if (session.active && session.endsAt == null) {
      System.currentTimeMillis() + 12L * 60L * 60L * 1_000L
    } else {
      session.endsAt?.toLong()
    }
    val sessionJson = JSONObject()
      .put("active", session.active)
      .put("commitmentMode", session.commitmentMode)
      .put("endsAt", endsAt ?: JSONObject.NULL)
      .put("listId", session.listId)
    prefs(context).edit().putString("session", sessionJson.toString()).apply()
  }

  /**
   * Returns null when there is no session, it can't be parsed, it is inactive, or its end is at or
   * before now. An expired session is also deleted. A session whose endsAt is null never expires
   * here.
   */
  fun activeSession(context: Context, now: Long = System.currentTimeMillis()): JSONObject? {
    val prefs = prefs(context)
    val session = prefs.getString("session", null)?.let(::readObject) ?: return null
    if (!session.optBoolean("active")) return null
    // isNull is checked first so a JSON null end is not read as a number.
    val endsAt = if (session.isNull("endsAt")) null else session.optLong("endsAt")
    if (endsAt != null && endsAt <= now) {
      prefs.edit().remove("session").apply()
      return null
    }
    return session
  }

  fun isCommitmentLocked(context: Context, now: Long = System.currentTimeMillis()) =
    activeSession(context, now)?.optBoolean("commitmentMode") == true

  /**
   * A missing record means zero pauses for today's key. A missing day field, a non-Int count or a
   * record failing isValid gives null, and pauseProtectionTemporarily then refuses.
   */
  fun dailyPauseUsage(
    context: Context,
    now: Long = System.currentTimeMillis(),
  ): ProtectionPauseUsage? {
    val day = ProtectionPauseQuota.dayKey(now)
    return try {
      val stored = prefs(context).getString(TEMPORARY_PAUSE_USAGE_KEY, null)
        ?: return ProtectionPauseUsage(day, 0)
      val usageJson = JSONObject(stored)
      val count = usageJson.get("count") as? Int ?: return null
      val usage = ProtectionPauseUsage(usageJson.getString("day"), count)
      if (ProtectionPauseQuota.isValid(usage)) usage.resolved(day) else null
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Synchronized on the object, so two concurrent calls can't both pass the quota check and both
   * be counted.
   */
  @Synchronized
  fun pauseProtectionTemporarily(
    context: Context,
    now: Long = System.currentTimeMillis(),
  ): Long? {
    // Refused while a commitment session is active.
    if (isCommitmentLocked(context, now)) return null
    // A running pause returns its existing end without spending quota again.
    temporaryAllowanceEndsAt(context, now)?.let { return it }
    val previousUsage = dailyPauseUsage(context, now) ?: return null
    val nextUsage = previousUsage.admittingPause() ?: return null
    // A pause is not spent when nothing is being blocked.
    if (blockedPackages(context, now).isEmpty()) return null
    val endsAt = now + TEMPORARY_PAUSE_DURATION_MS
    val pause = JSONObject().put("endsAt", endsAt)
    // The raw previous usage is kept so it can be restored if the write fails.
    val previousUsageJson = prefs(context).getString(TEMPORARY_PAUSE_USAGE_KEY, null)
    val nextUsageJson = JSONObject()
      .put("day", nextUsage.day)
      .put("count", nextUsage.count)
    // commit is synchronous, so its result shows whether the pause and the new count were both
    // saved before endsAt is returned.
    val stored = prefs(context)
      .edit()
      .putString(TEMPORARY_PAUSE_KEY, pause.toString())
      .putString(TEMPORARY_PAUSE_USAGE_KEY, nextUsageJson.toString())
      .commit()
    if (!stored) {
      // Undoes the write. If there was no previous usage, putString with null removes the key.
      prefs(context).edit()
        .remove(TEMPORARY_PAUSE_KEY)
        .putString(TEMPORARY_PAUSE_USAGE_KEY, previousUsageJson)
        .apply()
      return null
    }
    return endsAt
  }

  fun temporaryAllowanceEndsAt(context: Context, now: Long = System.currentTimeMillis()): Long? =
    activeTemporaryAllowance(context, now)?.optLong("endsAt")

  fun endTemporaryAllowance(context: Context) {
    prefs(context).edit().remove(TEMPORARY_PAUSE_KEY).apply()
  }

  /**
   * Always deletes any value under "temporaryAllowance" first. An allowance counts only while its
   * endsAt is after now and no commitment session is active. Otherwise it is removed, so starting
   * a commitment session cancels a running pause on the next read. A missing endsAt defaults to 0
   * and is removed.
   */
  private fun activeTemporaryAllowance(context: Context, now: Long): JSONObject? {
    val prefs = prefs(context)
    if (prefs.contains("temporaryAllowance")) prefs.edit().remove("temporaryAllowance").apply()
    val allowance = prefs.getString(TEMPORARY_PAUSE_KEY, null)?.let(::readObject) ?: return null
    if (allowance.optLong("endsAt", 0) > now && !isCommitmentLocked(context, now)) return allowance
    prefs.edit().remove(TEMPORARY_PAUSE_KEY).apply()
    return null
  }

  /**
   * Result is the union of the active session's list and the lists of all schedules active now.
   * Blank package names are dropped. When two lists share an id, the later one wins.
   */
  fun blockedPackages(context: Context, now: Long = System.currentTimeMillis()): Set<String> {
    val configuration = prefs(context).getString("configuration", null)?.let(::readObject) ?: return emptySet()
    val lists = mutableMapOf<String, Set<String>>()
    configuration.optJSONArray("lists")?.let { array ->
      for (index in 0 until array.length()) {
        val list = array.optJSONObject(index) ?: continue
        val packages = mutableSetOf<String>()
        list.optJSONArray("packageNames")?.let { packageArray ->
          for (packageIndex in 0 until packageArray.length()) {
            packageArray.optString(packageIndex).takeIf(String::isNotBlank)?.let(packages::add)
          }
        }
        lists[list.optString("id")] = packages
      }
    }

    val active = mutableSetOf<String>()
    activeSession(context, now)?.let { active += lists[it.optString("listId")].orEmpty() }
    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    // DAY_OF_WEEK runs 1 (Sunday) to 7, so weekday is 0 for Sunday through 6 for Saturday,
    // matching the stored weekdays.
    val weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1
    // For example, 14:30 gives 14 × 60 + 30 = 870.
    val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    configuration.optJSONArray("schedules")?.let { schedules ->
      for (index in 0 until schedules.length()) {
        val schedule = schedules.optJSONObject(index) ?: continue
        if (isScheduleActive(schedule, weekday, minute)) {
          active += lists[schedule.optString("listId")].orEmpty()
        }
      }
    }
    // Checked last; an active allowance empties the result whatever matched above.
    if (activeTemporaryAllowance(context, now) != null) return emptySet()
    return active
  }

  /**
   * Earliest strictly future instant among the session end, the pause end and each schedule's next
   * start or end. Returns null when there is none.
   */
  fun nextProtectionBoundary(context: Context, now: Long = System.currentTimeMillis()): Long? {
    val candidates = mutableListOf<Long>()
    activeSession(context, now)?.let { session ->
      if (!session.isNull("endsAt")) {
        session.optLong("endsAt").takeIf { it > now }?.let(candidates::add)
      }
    }
    temporaryAllowanceEndsAt(context, now)?.takeIf { it > now }?.let(candidates::add)
    val configuration = prefs(context).getString("configuration", null)?.let(::readObject)
    val schedules = configuration?.optJSONArray("schedules") ?: JSONArray()
    for (index in 0 until schedules.length()) {
      val schedule = schedules.optJSONObject(index) ?: continue
      nextScheduleBoundary(schedule, now)?.let(candidates::add)
    }
    return candidates.minOrNull()
  }

  fun blockDescription(context: Context, packageName: String, now: Long = System.currentTimeMillis()): String {
    val details = activeBlockDetails(context, packageName, now)
      ?: return context.getString(R.string.focus_protection_block_description)
    // The time is formatted in the device's default time zone; Locale.US keeps the digits ASCII.
    val endLabel = SimpleDateFormat("HH:mm", Locale.US).format(Date(details.first))
    return context.getString(
      R.string.focus_protection_block_until,
      details.second,
      endLabel,
    )
  }

  fun blockEndsAt(context: Context, packageName: String, now: Long = System.currentTimeMillis()): Long? =
    activeBlockDetails(context, packageName, now)?.first

  /**
   * Unlike blockedPackages, this keeps blank names and ignores a running pause.
   */
  private fun activeBlockDetails(
    context: Context,
    packageName: String,
    now: Long,
  ): Pair<Long, String>? {
    val configuration = prefs(context).getString("configuration", null)?.let(::readObject) ?: return null
    val packagesByList = buildMap {
      configuration.optJSONArray("lists")?.let { array ->
        for (index in 0 until array.length()) {
          val list = array.optJSONObject(index) ?: continue
          put(
            list.optString("id"),
            buildSet {
              val packages = list.optJSONArray("packageNames") ?: JSONArray()
              for (packageIndex in 0 until packages.length()) {
                add(packages.optString(packageIndex))
              }
            },
          )
        }
      }
    }

    var endsAt = 0L
    var sourceLabel = context.getString(R.string.focus_protection_source_session)
    activeSession(context, now)?.let { session ->
      if (packagesByList[session.optString("listId")]?.contains(packageName) == true) {
        // A null or missing end reads as 0 and is skipped, so an open-ended session gives no end
        // time. If no schedule applies either, the result is null.
        session.optLong("endsAt", 0).takeIf { it > now }?.let { endsAt = it }
      }
    }

    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    val dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
    val currentMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    val schedules = configuration.optJSONArray("schedules") ?: JSONArray()
    for (index in 0 until schedules.length()) {
      val schedule = schedules.optJSONObject(index) ?: continue
      val listPackages = packagesByList[schedule.optString("listId")].orEmpty()
      if (packageName !in listPackages || !isScheduleActive(schedule, dayIndex, currentMinute)) continue
      val scheduleEnd = scheduleEndAt(schedule, now)
      // The later end wins, and the label switches to the schedule one. On a tie the session label
      // stays.
      if (scheduleEnd > endsAt) {
        endsAt = scheduleEnd
        sourceLabel = context.getString(R.string.focus_protection_source_schedule)
      }
    }
    return endsAt.takeIf { it > now }?.let { it to sourceLabel }
  }

  /**
   * Builds today's end time. For an overnight window that is in its evening part, the end moves to
   * the next day. For 22:00–06:00 (1320–360): at 23:00, 1380 ≥ 1320, so it ends at 06:00 tomorrow;
   * at 02:00 it ends at 06:00 today.
   */
  private fun scheduleEndAt(schedule: JSONObject, now: Long): Long {
    val endMinute = schedule.optInt("endMinute")
    val startMinute = schedule.optInt("startMinute")
    val result = Calendar.getInstance().apply {
      timeInMillis = now
      set(Calendar.HOUR_OF_DAY, endMinute / 60)
      set(Calendar.MINUTE, endMinute % 60)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    val current = Calendar.getInstance().apply { timeInMillis = now }
    val minute = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE)
    if (startMinute >= endMinute && minute >= startMinute) {
      result.add(Calendar.DAY_OF_YEAR, 1)
    }
    return result.timeInMillis
  }

  private fun isScheduleActive(schedule: JSONObject, weekday: Int, minute: Int): Boolean {
    val startMinute = schedule.optInt("startMinute", -1)
    val endMinute = schedule.optInt("endMinute", -1)
    // Out-of-range or equal bounds never match.
    if (startMinute !in 0..1439 || endMinute !in 0..1439 || startMinute == endMinute) return false
    val weekdays = schedule.optJSONArray("weekdays") ?: return false
    return if (startMinute < endMinute) {
      // Same-day windows are half-open: minute is in [start, end).
      weekdays.containsDay(weekday) && minute in startMinute until endMinute
    } else {
      (weekdays.containsDay(weekday) && minute >= startMinute) ||
        (weekdays.containsDay((weekday + 6) % 7) && minute < endMinute)
    }
  }

  private fun JSONArray.containsDay(day: Int): Boolean {
    for (index in 0 until length()) {
      // Non-integer entries read as -1 and never match a day from 0 to 6.
      if (optInt(index, -1) == day) return true
    }
    return false
  }

  private fun nextScheduleBoundary(schedule: JSONObject, now: Long): Long? {
    val startMinute = schedule.optInt("startMinute", -1)
    val endMinute = schedule.optInt("endMinute", -1)
    if (startMinute !in 0..1439 || endMinute !in 0..1439 || startMinute == endMinute) return null
    val days = schedule.optJSONArray("weekdays") ?: return null
    val dayIndexes = buildSet {
      for (index in 0 until days.length()) {
        val day = days.optInt(index, -1)
        if (day in 0..6) add(day)
      }
    }
    if (dayIndexes.isEmpty()) return null

    // Starts at local midnight today.
    val cursor = Calendar.getInstance().apply {
      timeInMillis = now
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    var earliest: Long? = null
    // Offsets run from yesterday to seven days ahead. Yesterday is included so an overnight window
    // that began yesterday still yields its end today. Seven days ahead ensures each listed
    // weekday has an occurrence after now.
    for (offset in -1..7) {
      val day = cursor.clone() as Calendar
      day.add(Calendar.DAY_OF_YEAR, offset)
      val weekday = day.get(Calendar.DAY_OF_WEEK) - 1
      if (weekday !in dayIndexes) continue
      // The clock time is set, not added to midnight, so a day with a clock change keeps its times.
      val start = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, startMinute / 60)
        set(Calendar.MINUTE, startMinute % 60)
      }.timeInMillis
      val end = (day.clone() as Calendar).apply {
        // Overnight windows end on the day after their start.
        if (startMinute >= endMinute) add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, endMinute / 60)
        set(Calendar.MINUTE, endMinute % 60)
      }.timeInMillis
      for (candidate in listOf(start, end)) {
        // Keeps only boundaries strictly after now, taking the smallest.
        if (candidate > now && (earliest == null || candidate < earliest)) earliest = candidate
      }
    }
    return earliest
  }

  /**
   * Parse failures become null, so corrupt stored JSON behaves like a missing value.
   */
  private fun readObject(value: String): JSONObject? = try {
    JSONObject(value)
  } catch (_: Exception) {
    null
  }

  private fun prefs(context: Context): SharedPreferences = context
    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
