/*
 * Turns a course list, a period timetable and holiday or makeup records into derived load
 * statistics for one semester, stored in no field other than the returned object. compute parses
 * the start date, builds the set of candidate dates, and asks ScheduleAdjustments for each date's
 * teaching week and courses. It turns each resulting course into a StudySession by mapping its
 * sections onto timetable rows. It then aggregates that one session list into weeks, weekdays, day
 * parts, per-course rows, same-day gaps and day counts. The getters and lookups on the result only
 * read or rank those lists.
 */
package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.DayPart
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * 从课表 + 时间表 + 调休记录推导出的"课负荷统计"。全部纯派生、零存储。
 *
 *  · 候选日期 = 开学日至学期末的每一天 + 调休记录中的日期
 *  · 逐天经 [com.cyrovio.schedule.core.domain.ScheduleAdjustments] 重算当天课程
 *  · 节次→时长经 [com.cyrovio.schedule.core.domain.PeriodTimeline.rows] 换算
 */
data class StudyStats(
    /** 学期内全部落课，按日期排序。 */
    val sessions: List<StudySession>,
    /** 每教学周一行，第 1..totalWeeks 周，无课周也占位。 */
    val weeks: List<WeekLoad>,
    /** 每门课一行，按总时长从高到低。 */
    val courses: List<CourseStudy>,
    /** 周一~周日聚合（compute 结果恒 7 行）。 */
    val weekdays: List<DayLoad>,
    /** 按 DayPart 枚举顺序聚合，仅含非零者。 */
    val parts: List<PartLoad>,
    /** 整学期最长课间间歇（仅统计同日相邻课）；无间歇则 null。 */
    val longestGap: ClassGap?,
    /** 星期 → 该星期最长间歇（仅含有间歇的星期）。 */
    val gapsByWeekday: Map<Int, ClassGap>,
    /** 整学期无课的星期（升序）。 */
    val freeWeekdays: List<Int>,
    /** 开学日至学期末范围内有课的天数。 */
    val classDays: Int,
    /** 开学日至学期末范围内无课的天数；classDays + freeDays == totalDays。 */
    val freeDays: Int,
    /** 开学日至学期末的总天数。 */
    val totalDays: Int,
) {
    /**
     * Both values are recomputed from sessions on every access, so they always agree with the
     * list.
     */
    val classCount: Int get() = sessions.size
    val totalMinutes: Int get() = sessions.sumOf { it.minutes }
    val isEmpty: Boolean get() = sessions.isEmpty()

    /** 最忙的一天：按总时长、课节数降序，再按星期升序；已排除无课日。 */
    val busiestDay: DayLoad?
        get() = weekdays
            .filter { it.classCount > 0 }
            .sortedWith(
                compareByDescending<DayLoad> { it.minutes }
                    .thenByDescending { it.classCount }
                    .thenBy { it.weekday },
            )
            .firstOrNull()

    /** 最集中的时段：按总时长、课节数降序，再按时段枚举顺序；无数据时为 null。 */
    val busiestPart: PartLoad?
        get() = parts
            .sortedWith(
                compareByDescending<PartLoad> { it.minutes }
                    .thenByDescending { it.classCount }
                    .thenBy { it.part.ordinal },
            )
            .firstOrNull()

    /**
     * Returns null for weeks outside 1..totalWeeks and for every week of empty().
     */
    fun week(week: Int): WeekLoad? = weeks.firstOrNull { it.week == week }

    fun course(courseId: String): CourseStudy? = courses.firstOrNull { it.courseId == courseId }

    fun sessionsOn(date: LocalDate): List<StudySession> = sessions.filter { it.date == date }

    /**
     * Sessions whose sections match no timetable row have startMinute 0, so they sort first within
     * their date.
     */
    fun sessionsOf(courseId: String): List<StudySession> =
        sessions.filter { it.courseId == courseId }.sortedWith(compareBy({ it.date }, { it.startMinute }))

    companion object {
        /** 空统计；开学日无法解析、周数非法或学期末无法推算时由 compute 返回。 */
        fun empty(): StudyStats = StudyStats(
            sessions = emptyList(),
            weeks = emptyList(),
            courses = emptyList(),
            weekdays = emptyList(),
            parts = emptyList(),
            longestGap = null,
            gapsByWeekday = emptyMap(),
            freeWeekdays = emptyList(),
            classDays = 0,
            freeDays = 0,
            totalDays = 0,
        )

        // Returns empty() when any of the three preconditions fails. Otherwise weeks has exactly
        // totalWeeks rows and weekdays has exactly 7.
        fun compute(
            courses: List<Course>,
            slots: List<TimeSlot>,
            semesterStart: String,
            totalWeeks: Int,
            entries: List<HolidayStore.HolidayEntry> = emptyList(),
        ): StudyStats {
            val start = StatsTime.parseDate(semesterStart) ?: return empty()
            if (totalWeeks < 1) return empty()
            // termEnd is derived from the Monday of the first week, but day counting below starts
            // from the actual start date.
            val firstMonday = ScheduleCalendar.firstWeekMonday(start)
            val termEnd = ScheduleCalendar.termEndFromMonday(firstMonday, totalWeeks) ?: return empty()
            val rows = slotRows(slots)

            // ── 候选日期：开学日至学期末每一天 + 调休记录中的日期 ──
            val dates = sortedSetOf<LocalDate>()
            var d = start
            // The bound is inclusive, so termEnd itself is a candidate date.
            while (!d.isAfter(termEnd)) { dates.add(d); d = d.plusDays(1) }
            // Entry dates outside the term are added as well, and the set drops duplicates.
            // Entries whose date fails to parse are ignored.
            for (entry in entries) StatsTime.parseDate(entry.date)?.let { dates.add(it) }

            // ── 逐天按调休规则重算当天课程 ──
            val sessions = mutableListOf<StudySession>()
            // The date order here fixes the order of sessions, which the class doc promises is
            // sorted by date.
            for (date in dates.sorted()) {
                // A date with no teaching week contributes nothing, even if an entry named it.
                val week = ScheduleAdjustments.teachingWeek(date, semesterStart, totalWeeks, entries) ?: continue
                val dayCourses = ScheduleAdjustments.coursesForDate(courses, date, semesterStart, totalWeeks, entries)
                val entry = ScheduleAdjustments.entryFor(entries, date)
                // The makeup flag comes only from the entry for that exact date; it is false when
                // no entry exists.
                val makeup = entry?.type == HolidayStore.Type.MAKEUP_CLASS
                for (course in dayCourses) sessions.add(sessionOf(course, date, week, rows, makeup))
            }
            // This is the denominator for every course's share.
            val totalMinutes = sessions.sumOf { it.minutes }

            // ── 周负荷：占位 1..totalWeeks ──
            val weekLoads = (1..totalWeeks).map { week ->
                val weekSessions = sessions.filter { it.week == week }
                // Weeks without sessions still get a row with zeros.
                WeekLoad(week, weekSessions.size, weekSessions.sumOf { it.minutes })
            }

            // ── 按 DayPart 枚举序聚合，仅含非零 ──
            val parts = DayPart.entries.mapNotNull { part ->
                val pMinutes = sessions.sumOf { it.partMinutes[part] ?: 0 }
                // A session that spans two parts is counted in both, so these counts can add up to
                // more than classCount. Minutes do not double, because each row belongs to one
                // part.
                val pCount = sessions.count { (it.partMinutes[part] ?: 0) > 0 }
                if (pMinutes == 0 && pCount == 0) null
                else PartLoad(part, pCount, pMinutes)
            }

            // ── 周一~周日聚合，恒 7 行 ──
            val weekdays = (1..7).map { weekday ->
                val wd = sessions.filter { it.weekday == weekday }
                // Grouping uses the calendar weekday of the date, not scheduledWeekday, so a
                // makeup day counts under the day it falls on.
                DayLoad(weekday, wd.size, wd.sumOf { it.minutes })
            }

            // ── 逐课汇总 ──
            val perCourse = sessions.groupBy { it.courseId }
                .map { (courseId, list) ->
                    val weekSpan = list.map { it.week }.distinct().sorted()
                    // weeklyMinutes averages over active weeks only. For example, 900 minutes
                    // across 10 active weeks gives 90, whatever totalWeeks is.
                    val minutes = list.sumOf { it.minutes }
                    // The name comes from the earliest session, since the list keeps date order.
                    CourseStudy(
                        courseId = courseId,
                        courseName = list.first().courseName,
                        sessionCount = list.size,
                        activeWeeks = weekSpan.size,
                        firstWeek = weekSpan.firstOrNull(),
                        lastWeek = weekSpan.lastOrNull(),
                        minutes = minutes,
                        weeklyMinutes = if (weekSpan.isEmpty()) 0 else (minutes.toDouble() / weekSpan.size).roundToInt(),
                        weekdayCount = list.map { it.weekday }.distinct().size,
                        sharePercent = StatsTime.percentOf(minutes, totalMinutes),
                        shareText = StatsTime.percent(minutes, totalMinutes),
                    )
                }
                .sortedWith(compareByDescending<CourseStudy> { it.minutes }.thenBy { it.courseName }.thenBy { it.courseId })

            // ── 间歇：仅同日相邻课，且需有上下课时刻 ──
            val gapsByWeekday = sortedMapOf<Int, ClassGap>()
            var longestGap: ClassGap? = null
            // Only sessions with timing take part. Sorting by date plus the strict comparisons
            // below means the earliest date wins a tie.
            for ((date, dayList) in sessions.filter { it.hasTiming }.groupBy { it.date }.toSortedMap()) {
                // Consecutive pairs by start time are compared. For example, if a ends at 600 and
                // b starts at 610, the gap is 10 minutes. Back-to-back or overlapping pairs (≤0)
                // produce no gap.
                val gaps = dayList.sortedWith(compareBy({ it.startMinute }, { it.endMinute })).zipWithNext().mapNotNull { (a, b) ->
                    val minutes = b.startMinute - a.endMinute
                    if (minutes <= 0) null
                    else ClassGap(
                        date = date,
                        weekday = date.dayOfWeek.value,
                        minutes = minutes,
                        fromCourseId = a.courseId,
                        fromCourseName = a.courseName,
                        toCourseId = b.courseId,
                        toCourseName = b.courseName,
                    )
                }
                for (gap in gaps) {
                    // The strict greater-than keeps the first gap of maximal length for each
                    // weekday.
                    if (gapsByWeekday[date.dayOfWeek.value] == null || gap.minutes > gapsByWeekday[date.dayOfWeek.value]!!.minutes) {
                        gapsByWeekday[date.dayOfWeek.value] = gap
                    }
                    if (longestGap == null || gap.minutes > longestGap.minutes) longestGap = gap
                }
            }

            // ── 整学期 classDays / totalDays / freeDays ──
            val totalDays = ChronoUnit.DAYS.between(start, termEnd).toInt() + 1
            // Sessions on entry dates outside start..termEnd are excluded, which keeps classDays +
            // freeDays equal to totalDays.
            val classDays = sessions.map { it.date }
                .distinct()
                .count { !it.isBefore(start) && !it.isAfter(termEnd) }

            return StudyStats(
                sessions = sessions,
                weeks = weekLoads,
                courses = perCourse,
                weekdays = weekdays,
                parts = parts,
                longestGap = longestGap,
                gapsByWeekday = gapsByWeekday,
                freeWeekdays = weekdays.filter { it.classCount == 0 }.map { it.weekday },
                classDays = classDays,
                freeDays = totalDays - classDays,
                totalDays = totalDays,
            )
        }

        // An end before the start wraps past midnight. For example, start 1380 and end 30 gives 30
        // + 1440 − 1380 = 90 minutes.
        private data class Row(val number: Int, val start: Int, val end: Int, val part: DayPart) {
            val minutes: Int get() = if (end >= start) end - start else end + 1440 - start
        }

        // Rows are sorted by number so that the first and last row in a section range give the
        // earliest start and the latest end. Each row's part is taken from its start minute.
        private fun slotRows(slots: List<TimeSlot>): List<Row> =
            PeriodTimeline.rows(slots)
                .map { (number, start, end) -> Row(number, start, end, PeriodTimeline.partOfMinute(start)) }
                .sortedBy { it.number }

        private fun sessionOf(course: Course, date: LocalDate, week: Int, rows: List<Row>, makeup: Boolean): StudySession {
            // Swapped section bounds are normalised, so 5..3 is treated as 3..5.
            val lo = minOf(course.startSection, course.endSection)
            val hi = maxOf(course.startSection, course.endSection)
            val inRange = rows.filter { it.number in lo..hi }
            // When no row matches, start, end and minutes are all 0 and partMinutes is empty.
            val startMinute = inRange.firstOrNull()?.start ?: 0
            val endMinute = inRange.lastOrNull()?.end ?: 0
            // 结束早于开始视为跨天，+1440 归一到开始当天
            val endNorm = if (inRange.isNotEmpty() && endMinute < startMinute) endMinute + 1440 else endMinute
            // 逐节按所属 DayPart 累计分钟
            val partMinutes = linkedMapOf<DayPart, Int>()
            // Minutes are credited to each row's own part. A course running from morning rows into
            // afternoon rows is therefore split between the two parts.
            for (r in inRange) partMinutes[r.part] = (partMinutes[r.part] ?: 0) + r.minutes
            return StudySession(
                courseId = course.id,
                courseName = course.name,
                date = date,
                week = week,
                weekday = date.dayOfWeek.value,
                scheduledWeekday = course.day,
                startSection = lo,
                endSection = hi,
                startMinute = startMinute,
                endMinute = endNorm,
                minutes = inRange.sumOf { it.minutes },
                partMinutes = partMinutes.filterValues { it > 0 },
                makeup = makeup,
            )
        }
    }
}
