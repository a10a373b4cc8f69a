package com.cyrovio.schedule.core.reminder

import com.cyrovio.schedule.core.domain.WeekParity
import com.cyrovio.schedule.core.domain.reminder.QuietHours
import com.cyrovio.schedule.core.domain.reminder.QuietPolicy
import com.cyrovio.schedule.core.domain.reminder.Recurrence
import com.cyrovio.schedule.core.domain.reminder.ReminderRule
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * 提醒规则的用户设置：按类别（course / exam / event）的默认值、按规则 id 的单条覆盖，以及免打扰时段。
 *
 * 课程规则的 id 为 `course:<课程 id>:<日期>`，覆盖按 `course:<课程 id>` 记，同一门课的每次上课共用一条。
 */
class ReminderRuleStore(private val prefs: AppPreferences) {

    /** 一条规则（或一个类别）的提醒方式；[recurrence] 仅单条覆盖使用，null 表示沿用规则自身的重复。 */
    data class Setting(
        val enabled: Boolean = true,
        val offsets: List<Int>,
        val sound: Boolean = true,
        val vibration: Boolean = true,
        val quietPolicy: QuietPolicy = QuietPolicy.RESPECT,
        val recurrence: Recurrence? = null,
    )

    fun kindDefaults(kind: String): Setting? = root().optJSONObject("defaults")?.optJSONObject(kind)?.let(::parse)

    fun saveKindDefaults(kind: String, setting: Setting) = edit("defaults", kind, setting)

    fun override(id: String): Setting? = root().optJSONObject("rules")?.optJSONObject(overrideKey(id))?.let(::parse)

    /** 保存一条覆盖；[setting] 为 null 时删除。 */
    fun saveOverride(id: String, setting: Setting?) = edit("rules", overrideKey(id), setting)

    /** 用户设置的免打扰时段；未设置时停用。 */
    fun quietHours(): QuietHours {
        val o = prefs.getString(KEY_QUIET)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return QuietHours.disabled()
        return QuietHours(o.optInt("start"), o.optInt("end"), o.optInt("mask"))
    }

    fun saveQuietHours(quiet: QuietHours) {
        prefs.putString(KEY_QUIET, JSONObject().put("start", quiet.startMinute).put("end", quiet.endMinute).put("mask", quiet.weekdayMask).toString())
    }

    /** 先套类别默认，再套单条覆盖。 */
    fun apply(rule: ReminderRule, kind: String): ReminderRule {
        val s = override(rule.id) ?: kindDefaults(kind) ?: return rule
        return rule.copy(
            enabled = s.enabled, offsetsMinutes = s.offsets, sound = s.sound, vibration = s.vibration,
            quietPolicy = s.quietPolicy, recurrence = s.recurrence ?: rule.recurrence,
        )
    }

    private fun overrideKey(id: String): String =
        if (id.startsWith("course:")) id.split(':').take(2).joinToString(":") else id

    private fun root(): JSONObject =
        prefs.getString(KEY_RULES)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun edit(section: String, key: String, setting: Setting?) {
        val root = root()
        val map = root.optJSONObject(section) ?: JSONObject().also { root.put(section, it) }
        if (setting == null) map.remove(key) else map.put(key, encode(setting))
        prefs.putString(KEY_RULES, root.toString())
    }

    private fun encode(s: Setting): JSONObject = JSONObject()
        .put("enabled", s.enabled).put("offsets", JSONArray(s.offsets)).put("sound", s.sound)
        .put("vibration", s.vibration).put("quiet", s.quietPolicy.name)
        .apply { s.recurrence?.let { put("recurrence", encodeRecurrence(it)) } }

    private fun parse(o: JSONObject): Setting = Setting(
        enabled = o.optBoolean("enabled", true),
        offsets = o.optJSONArray("offsets")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty(),
        sound = o.optBoolean("sound", true),
        vibration = o.optBoolean("vibration", true),
        quietPolicy = QuietPolicy.entries.firstOrNull { it.name == o.optString("quiet") } ?: QuietPolicy.RESPECT,
        recurrence = o.optJSONObject("recurrence")?.let(::decodeRecurrence),
    )

    private fun encodeRecurrence(r: Recurrence): JSONObject {
        val o = JSONObject().put("anchor", r.anchor?.toString()).put("until", r.until?.toString()).put("count", r.count)
        return when (r) {
            is Recurrence.None -> o.put("type", "none")
            is Recurrence.Daily -> o.put("type", "daily").put("interval", r.interval)
            is Recurrence.Weekly -> o.put("type", "weekly").put("interval", r.interval).put("days", JSONArray(r.daysOfWeek.sorted()))
            is Recurrence.MonthlySameDay -> o.put("type", "monthly").put("interval", r.interval)
            is Recurrence.SemesterWeekParity -> o.put("type", "parity").put("parity", r.parity.name)
                .put("semesterStart", r.semesterStart.toString()).put("totalWeeks", r.totalWeeks)
        }
    }

    private fun decodeRecurrence(o: JSONObject): Recurrence? {
        fun date(key: String): LocalDate? = o.optString(key).takeIf { it.isNotEmpty() && it != "null" }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val until = date("until")
        val count = if (o.has("count") && !o.isNull("count")) o.optInt("count") else null
        val anchor = date("anchor")
        if (o.optString("type") == "none") return Recurrence.None(anchor, until, count)
        anchor ?: return null
        val interval = o.optInt("interval", 1)
        return when (o.optString("type")) {
            "daily" -> Recurrence.Daily(anchor, interval, until, count)
            "weekly" -> Recurrence.Weekly(anchor, o.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty(), interval, until, count)
            "monthly" -> Recurrence.MonthlySameDay(anchor, interval, until, count)
            "parity" -> Recurrence.SemesterWeekParity(
                anchor, WeekParity.entries.firstOrNull { it.name == o.optString("parity") } ?: WeekParity.ALL,
                date("semesterStart") ?: anchor, o.optInt("totalWeeks", 22), until, count,
            )
            else -> null
        }
    }

    companion object {
        const val KEY_RULES = "campus_remind_rules"
        const val KEY_QUIET = "campus_remind_quiet"
    }
}
