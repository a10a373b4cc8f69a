/*
 * Computes teaching weeks from a semester start date: the start is snapped back to its Monday, and
 * week numbers count 7-day blocks from there. Term state, display week, week dates and
 * week-membership checks all build on `firstWeekMonday` and `rawWeek`. A manual week overrides
 * automatic calculation in the display week and the state. `formatWeekList` turns a list of weeks
 * into compact text.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 周数计算。
 * 第1周起算 = 开学日所在周的周一（date - (dow+6)%7）。
 */
object ScheduleCalendar {

    fun firstWeekMonday(semesterStart: LocalDate): LocalDate {
        // `dayOfWeek.value` runs from Monday=1 to Sunday=7, so the offset is Monday=0 to Sunday=6;
        // for example, Wednesday gives 3+6=9, and 9%7=2 days back.
        val offset = (semesterStart.dayOfWeek.value + 6) % 7
        return semesterStart.minusDays(offset.toLong())
    }

    fun mondayOfWeekOf(date: LocalDate): LocalDate = firstWeekMonday(date)

    fun parseFirstMonday(semesterStart: String?): LocalDate? =
        SemesterStore.parseDate(semesterStart)?.let { firstWeekMonday(it) }

    /** 原始周（可 <1 或 > totalWeeks）。 */
    fun rawWeek(firstMonday: LocalDate, date: LocalDate): Int {
        val days = ChronoUnit.DAYS.between(firstMonday, date)
        // `floorDiv` rounds toward negative infinity, so earlier dates give week 0 or less instead
        // of 1. One day before gives floorDiv(-1,7)=-1, which is week 0; day 7 gives week 2.
        return Math.floorDiv(days, 7L).toInt() + 1
    }

    fun termEndFromMonday(firstMonday: LocalDate, totalWeeks: Int): LocalDate? {
        if (totalWeeks < 1) return null
        // The end is the Sunday of the last week; for 16 weeks this is Monday plus 111 days.
        return firstMonday.plusDays((totalWeeks * 7L - 1).toLong())
    }

    fun termEnd(semesterStart: String?, totalWeeks: Int): LocalDate? =
        parseFirstMonday(semesterStart)?.let { termEndFromMonday(it, totalWeeks) }

    /**
     * 自动上课周；越界、无开学日或无有效总周数时返回 null。
     */
    fun scheduleWeekForDateOrNull(
        date: LocalDate,
        semesterStart: String?,
        totalWeeks: Int
    ): Int? {
        val monday = SemesterStore.parseDate(semesterStart) ?: return null
        if (totalWeeks < 1) return null
        // This compares against the parsed start date itself, so days earlier in that first week
        // still return null.
        if (date.isBefore(monday)) return null
        val raw = rawWeek(firstWeekMonday(monday), date)
        return raw.takeIf { it in 1..totalWeeks }
    }

    /**
     * UI 展示/过滤用周次：手动覆盖优先（clamp），否则走自动计算。
     */
    fun displayWeekForDate(
        date: LocalDate,
        semesterStart: String?,
        totalWeeks: Int,
        manualWeek: Int?
    ): Int? = when {
        // The manual week is clamped into 1..totalWeeks (25 with 20 weeks gives 20), but it yields
        // null when totalWeeks is below 1.
        manualWeek != null -> totalWeeks.takeIf { it >= 1 }?.let { manualWeek.coerceIn(1, it) }
        else -> scheduleWeekForDateOrNull(date, semesterStart, totalWeeks)
    }

    /** 某周周一（第 week 周）。week < 1 返回 null。 */
    fun weekStartMonday(semesterStart: String?, week: Int): LocalDate? {
        val m = parseFirstMonday(semesterStart) ?: return null
        if (week < 1) return null
        // There is no upper bound here; `datesOfWeek` checks totalWeeks itself before calling.
        return m.plusWeeks((week - 1).toLong())
    }

    /** 第 week 周的 7 天日期，越界返回空。 */
    fun datesOfWeek(semesterStart: String?, week: Int, totalWeeks: Int): List<LocalDate> {
        if (week < 1 || week > totalWeeks) return emptyList()
        val monday = weekStartMonday(semesterStart, week) ?: return emptyList()
        return (0L..6L).map { monday.plusDays(it) }
    }

    fun termState(
        semesterStart: String?,
        totalWeeks: Int,
        date: LocalDate,
        manualWeek: Int? = null
    ): TermState {
        // The manual state wins even when the start date or the week count is invalid.
        if (manualWeek != null) return TermState.MANUAL
        val semesterDate = SemesterStore.parseDate(semesterStart) ?: return TermState.INVALID
        if (totalWeeks < 1) return TermState.INVALID
        if (date.isBefore(semesterDate)) return TermState.UPCOMING
        val firstMonday = firstWeekMonday(semesterDate)
        val end = termEndFromMonday(firstMonday, totalWeeks) ?: return TermState.INVALID
        // A date that falls on the end Sunday still counts as ACTIVE.
        return if (date.isAfter(end)) TermState.ENDED else TermState.ACTIVE
    }

    fun termStateLabel(state: TermState, semesterStart: String? = null, manualWeek: Int? = null): String =
        when (state) {
            TermState.UPCOMING -> "暂未开学"
            TermState.ACTIVE -> "学期进行中"
            TermState.ENDED -> "学期已结束"
            // Falls back to week 1 when no manual week is passed.
            TermState.MANUAL -> "手动设置 · 第 ${manualWeek ?: 1} 周"
            TermState.INVALID -> {
                // A blank or missing start reads as not yet set; a non-blank value that fails to
                // parse reads as invalid.
                if (semesterStart.isNullOrBlank()) "待设置开学日期" else "学期日期无效"
            }
        }

    fun termStateLabelForDate(
        semesterStart: String?,
        totalWeeks: Int,
        date: LocalDate,
        manualWeek: Int? = null
    ): String = termStateLabel(termState(semesterStart, totalWeeks, date, manualWeek), semesterStart, manualWeek)

    fun parityOf(week: Int): WeekParity = if (week % 2 == 0) WeekParity.EVEN else WeekParity.ODD

    fun parityMatches(parity: WeekParity, week: Int): Boolean =
        when (parity) {
            WeekParity.ALL -> true
            WeekParity.ODD -> week % 2 == 1
            WeekParity.EVEN -> week % 2 == 0
        }

    fun parityLabel(parity: WeekParity): String =
        when (parity) {
            WeekParity.ALL -> "每周"
            WeekParity.ODD -> "单周"
            WeekParity.EVEN -> "双周"
        }

    /** 命中规则：selectedWeeks 非空时按精确列表；否则按奇偶周。 */
    fun isActiveInWeek(week: Int, selectedWeeks: List<Int>, parity: WeekParity = WeekParity.ALL): Boolean =
        when {
            // A non-empty explicit list ignores parity completely.
            selectedWeeks.isNotEmpty() -> selectedWeeks.contains(week)
            else -> parityMatches(parity, week)
        }

    fun isActiveInWeek(course: Course, week: Int): Boolean =
        course.occursInWeek(week)

    fun coursesInWeek(courses: List<Course>, week: Int?): List<Course> =
        if (week == null) emptyList() else courses.filter { isActiveInWeek(it, week) }

    fun expandWeeks(totalWeeks: Int, parity: WeekParity = WeekParity.ALL): List<Int> {
        if (totalWeeks < 1) return emptyList()
        return (1..totalWeeks).filter { parityMatches(parity, it) }
    }

    /**
     * 把周次列表压成可读文本。连续周 ≥3 用区间（"2-8周"），
     * 否则尝试奇/偶周连续段（"10-16(双周)"）。
     */
    fun formatWeekList(weeks: List<Int>): String {
        // Values below 1 and duplicates are dropped before grouping.
        val sorted = weeks.filter { it >= 1 }.distinct().sorted()
        if (sorted.isEmpty()) return ""
        val parts = mutableListOf<String>()
        var i = 0
        while (i < sorted.size) {
            val simple = runLength(sorted, i, 1)
            val even = runLength(sorted, i, 2)
            when {
                // On a tie, the consecutive range wins. For example, [2,3,4,5,10,12,14,16] gives
                // "2-5周,10-16(双周)".
                simple >= 3 && simple >= even -> {
                    val end = sorted[i + simple - 1]
                    parts.add("${sorted[i]}-${end}周")
                    i += simple
                }
                even >= 3 -> {
                    val end = sorted[i + even - 1]
                    // The label follows the parity of the run's first week, so 3,5,7 gives 单周.
                    val label = parityLabel(parityOf(sorted[i]))
                    parts.add("${sorted[i]}-${end}($label)")
                    i += even
                }
                else -> {
                    // Runs shorter than 3 are emitted one week at a time, so [1,2] gives "1,2".
                    parts.add("${sorted[i]}")
                    i++
                }
            }
        }
        return parts.joinToString(",")
    }

    private fun runLength(values: List<Int>, from: Int, step: Int): Int {
        var len = 1
        var idx = from
        // This counts how many items from `from` onward keep the exact step; the result is always
        // at least 1.
        while (idx + 1 < values.size && values[idx + 1] - values[idx] == step) {
            len++
            idx++
        }
        return len
    }
}
