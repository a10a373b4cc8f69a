/*
 * Holds one teacher's timetable entries plus department, term code and an optional error. It
 * derives per-day lists, the total section count and the distinct course count by scanning the
 * entries on each access.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.ranges.coerceAtLeast

/**
 * 一位教师的授课时间表。
 */
data class TeacherSchedule(
    val teacher: String,
    val entries: List<AcademicScheduleEntry> = emptyList(),
    /** 这位老师所属的部门。 */
    val department: String = "",
    val termCode: String = "",
    val error: String? = null,
) {
    /**
     * True whenever there are no entries, even if error is set.
     */
    val isEmpty: Boolean get() = entries.isEmpty()

    /** 总授课节数（每条记录按 endSection - startSection + 1 计，不小于 0）。 */
    val weeklySections: Int
        get() = entries.sumOf { (it.endSection - it.startSection + 1).coerceAtLeast(0) }

    /** 某一天的课程，按起始节次排序。 */
    fun ofDay(weekday: Int): List<AcademicScheduleEntry> =
        entries.filter { it.weekday == weekday }.sortedBy { it.startSection }

    /** 不同课程代码的数量。 */
    val courseCount: Int
        get() = entries.map { it.courseCode }.distinct().size
}
