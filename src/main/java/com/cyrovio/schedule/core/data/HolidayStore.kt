package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * 节假日 / 停课 / 调休上课安排。
 *
 * 内置的法定安排（[BuiltinHolidays]）总是生效；手动安排存在 [KEY_HOLIDAYS]，同一天手动的覆盖内置的。
 */
class HolidayStore(private val prefs: AppPreferences, private val semester: SemesterStore) {

    enum class Type(val label: String) {
        HOLIDAY("放假"),
        NO_CLASS("停课"),
        MAKEUP_CLASS("调休上课"),
    }

    /** [date] 为 yyyy-MM-dd；调休上课时 [sourceDate] 是被补的那天（按那天的课表上课）。 */
    data class HolidayEntry(
        val date: String,
        val name: String,
        val type: Type,
        val sourceDate: String? = null,
    ) {
        fun isNoClass(): Boolean = type != Type.MAKEUP_CLASS
    }

    /** 手动安排，按日期排序。 */
    fun manualEntries(): List<HolidayEntry> {
        val raw = prefs.getString(KEY_HOLIDAYS)
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { parse(arr.optJSONObject(it)) }.sortedBy { it.date }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 内置 + 手动，同日手动优先，按日期排序。 */
    fun entries(): List<HolidayEntry> {
        val map = LinkedHashMap<String, HolidayEntry>()
        BuiltinHolidays.allEntries().forEach { map.putIfAbsent(it.date, it) }
        manualEntries().forEach { map[it.date] = it }
        return map.values.sortedBy { it.date }
    }

    fun entryFor(date: LocalDate): HolidayEntry? = ScheduleAdjustments.entryFor(entries(), date)

    /** 新增或覆盖某天的手动安排；不合法时抛 [IllegalArgumentException]（文案即原因）。 */
    fun upsert(entry: HolidayEntry) {
        val next = manualEntries().filter { it.date != entry.date } + entry
        ScheduleAdjustments.validationError(next)?.let { throw IllegalArgumentException(it) }
        persist(next)
    }

    fun remove(date: String) = persist(manualEntries().filter { it.date != date })

    fun delete(date: LocalDate) = remove(date.toString())

    fun teachingWeek(
        date: LocalDate,
        semesterStart: String? = semester.semesterStart(),
        totalWeeks: Int = semester.totalWeeks(),
    ): Int? = ScheduleAdjustments.teachingWeek(date, semesterStart, totalWeeks, entries())

    /** 某日实际要上的课：放假为空，调休上课取被补那天的课。 */
    fun coursesForDate(
        courses: List<Course>,
        date: LocalDate,
        semesterStart: String? = semester.semesterStart(),
        totalWeeks: Int = semester.totalWeeks(),
    ): List<Course> = ScheduleAdjustments.coursesForDate(courses, date, semesterStart, totalWeeks, entries())

    private fun persist(list: List<HolidayEntry>) {
        val arr = JSONArray()
        list.sortedBy { it.date }.forEach { e ->
            arr.put(JSONObject().put("date", e.date).put("name", e.name).put("type", e.type.name)
                .apply { e.sourceDate?.let { put("sourceDate", it) } })
        }
        prefs.putString(KEY_HOLIDAYS, arr.toString())
    }

    private fun parse(o: JSONObject?): HolidayEntry? {
        if (o == null) return null
        val date = o.optString("date").takeIf { it.isNotEmpty() } ?: return null
        val type = Type.entries.firstOrNull { it.name == o.optString("type") } ?: Type.HOLIDAY
        return HolidayEntry(date, o.optString("name"), type, o.optString("sourceDate").takeIf { it.isNotEmpty() })
    }

    companion object {
        const val KEY_HOLIDAYS = "campus_holidays"
    }
}
