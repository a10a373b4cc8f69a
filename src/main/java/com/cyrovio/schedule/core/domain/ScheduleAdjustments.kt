/*
 * Maps calendar dates onto the timetable using holiday and makeup-class entries. A date with no
 * entry keeps its own weekday and week. A MAKEUP_CLASS entry borrows the weekday and week of its
 * sourceDate. Any other entry type means no classes. coursesForDate combines this with
 * ScheduleCalendar, and validationError checks an entry list.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate

object ScheduleAdjustments {
    /**
     * Matches on LocalDate.toString(), the ISO yyyy-MM-dd form, so stored dates in another format
     * never match; the first match wins.
     */
    fun entryFor(entries: List<HolidayStore.HolidayEntry>, date: LocalDate): HolidayStore.HolidayEntry? =
        entries.firstOrNull { it.date == date.toString() }

    /** 按日期索引；同一日期有多条时保留排序后的第一条。 */
    fun byDate(entries: List<HolidayStore.HolidayEntry>): Map<String, HolidayStore.HolidayEntry> =
        LinkedHashMap<String, HolidayStore.HolidayEntry>().apply {
            // The sort is stable, so among entries sharing a date the earliest in input order
            // wins, and the map iterates in ascending date-string order.
            entries.sortedBy { it.date }.forEach { putIfAbsent(it.date, it) }
        }

    fun isNoClassDay(entries: List<HolidayStore.HolidayEntry>, date: LocalDate): Boolean =
        entryFor(entries, date)?.isNoClass() == true

    /** 返回某个自然日实际应该使用的“课表日期”。 */
    fun teachingDate(date: LocalDate, entries: List<HolidayStore.HolidayEntry>): LocalDate? {
        // A makeup entry returns its parsed sourceDate, e.g. a Saturday makeup for a Monday yields
        // that Monday; any other type, or an unparsable sourceDate, yields null for no classes.
        val entry = entryFor(entries, date) ?: return date
        return when (entry.type) {
            HolidayStore.Type.MAKEUP_CLASS -> SemesterStore.parseDate(entry.sourceDate)
            else -> null
        }
    }

    fun teachingWeekday(date: LocalDate, entries: List<HolidayStore.HolidayEntry>): Int? =
        teachingDate(date, entries)?.dayOfWeek?.value

    fun teachingWeek(
        date: LocalDate,
        semesterStart: String?,
        totalWeeks: Int,
        entries: List<HolidayStore.HolidayEntry>,
    ): Int? {
        // The week comes from the source date, so a makeup day in week 9 covering a week-8 date
        // returns week 8.
        val entry = entryFor(entries, date)
            ?: return ScheduleCalendar.scheduleWeekForDateOrNull(date, semesterStart, totalWeeks)
        return when (entry.type) {
            HolidayStore.Type.MAKEUP_CLASS ->
                SemesterStore.parseDate(entry.sourceDate)?.let {
                    ScheduleCalendar.scheduleWeekForDateOrNull(it, semesterStart, totalWeeks)
                }
            else -> null
        }
    }

    fun coursesForDate(
        courses: List<Course>,
        date: LocalDate,
        semesterStart: String?,
        totalWeeks: Int,
        entries: List<HolidayStore.HolidayEntry>,
    ): List<Course> {
        val entry = entryFor(entries, date)
        val teachingDate = when {
            entry == null -> date
            entry.type == HolidayStore.Type.MAKEUP_CLASS -> SemesterStore.parseDate(entry.sourceDate)
            else -> null
        } ?: return emptyList()
        val weekday = teachingDate.dayOfWeek.value
        val week = ScheduleCalendar.scheduleWeekForDateOrNull(teachingDate, semesterStart, totalWeeks)
            ?: return emptyList()
        // Courses must match both the borrowed weekday and the week, and are ordered by starting
        // section.
        return courses.filter { it.day == weekday && ScheduleCalendar.isActiveInWeek(it, week) }
            .sortedBy { it.startSection }
    }

    fun dayBadge(date: LocalDate, entries: List<HolidayStore.HolidayEntry>): String? {
        val entry = entryFor(entries, date) ?: return null
        return if (entry.type == HolidayStore.Type.MAKEUP_CLASS) "补" else "假"
    }

    fun entriesInRange(entries: List<HolidayStore.HolidayEntry>, from: LocalDate, to: LocalDate) =
        entries.filter {
            val date = SemesterStore.parseDate(it.date)
            // Both ends are inclusive; entries whose date fails to parse are dropped.
            date != null && !date.isBefore(from) && !date.isAfter(to)
        }.sortedBy { it.date }

    /** 非空表示校验失败的原因。 */
    fun validationError(entries: List<HolidayStore.HolidayEntry>): String? {
        // Checks run in this order and only the first failure's message is returned, so duplicate
        // dates are reported before unparsable ones.
        if (entries.size > 3660) return "调休日期过多"
        if (entries.map { it.date }.distinct().size != entries.size) return "同一天只能设置一个调休安排"
        entries.forEach { entry ->
            val date = SemesterStore.parseDate(entry.date) ?: return "请选择有效的日期"
            if (entry.name.length > 80) return "名称不能超过 80 字"
            if (entry.type == HolidayStore.Type.MAKEUP_CLASS) {
                val sourceDate = SemesterStore.parseDate(entry.sourceDate) ?: return "调休上课需要填写原课程日期"
                if (sourceDate == date) return "补课日期不能与原课程日期相同"
            }
        }
        return null
    }
}
