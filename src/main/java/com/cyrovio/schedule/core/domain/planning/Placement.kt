/*
 * Describes where a course sits in the week: a weekday, a section span that may be given in either
 * order, an optional week list and a parity. Its helpers answer which weeks it really meets, and
 * they defer the span test to ConflictAdvisor and the parity check to ScheduleCalendar.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekParity
import com.cyrovio.schedule.core.model.Course
import kotlin.math.max
import kotlin.math.min

data class Placement(
    val day: Int,
    val startSection: Int,
    val endSection: Int,
    val weeks: List<Int> = emptyList(),
    val parity: WeekParity = WeekParity.ALL,
) {
    /**
     * The normalised bounds let a reversed span such as 5..3 behave as 3..5, which gives a
     * sectionCount of 3.
     */
    val normalizedStart: Int get() = min(startSection, endSection)
    val normalizedEnd: Int get() = max(startSection, endSection)
    val sectionCount: Int get() = (normalizedEnd - normalizedStart + 1).coerceAtLeast(0)

    fun sectionsOverlap(other: Placement): Boolean =
        ConflictAdvisor.sectionsOverlap(
            normalizedStart, normalizedEnd, other.normalizedStart, other.normalizedEnd,
        )

    /** [week] 是否真的上这节课：奇偶校验 AND（weeks.isEmpty() OR week in weeks）。 */
    fun occursInWeek(week: Int): Boolean {
        // Weeks below 1 never occur, whatever the parity or the list says.
        if (week < 1) return false
        if (!ScheduleCalendar.parityMatches(parity, week)) return false
        return weeks.isEmpty() || week in weeks
    }

    /** 1..totalWeeks 内且符合奇偶的实际教学周；weeks 为空时视为全部周。 */
    fun activeWeeks(totalWeeks: Int): List<Int> {
        if (totalWeeks < 1) return emptyList()
        // Duplicates and order are cleaned first, so weeks [5,3,3,20] with totalWeeks 16 become
        // [3,5,20], and the range filter then drops 20 before the parity check.
        val base = if (weeks.isEmpty()) (1..totalWeeks).toList() else weeks.distinct().sorted()
        return base.filter { it in 1..totalWeeks && ScheduleCalendar.parityMatches(parity, it) }
    }

    /** weeks 自身超出 1..totalWeeks 的越界周（按升序去重）。 */
    fun outOfRangeWeeks(totalWeeks: Int): List<Int> =
        weeks.filter { it < 1 || it > totalWeeks }.distinct().sorted()

    companion object {
        fun of(course: Course, parity: WeekParity = WeekParity.ALL): Placement =
            Placement(course.day, course.startSection, course.endSection, course.weeks, parity)

        // Weeks below 1 are ignored, so [1,3,0] gives ODD, while [1,2] or an empty list gives ALL.
        fun parityOf(weeks: Collection<Int>): WeekParity {
            val cleaned = weeks.filter { it >= 1 }.distinct()
            if (cleaned.isEmpty()) return WeekParity.ALL
            val allOdd = cleaned.all { it % 2 == 1 }
            val allEven = cleaned.all { it % 2 == 0 }
            return when {
                allOdd -> WeekParity.ODD
                allEven -> WeekParity.EVEN
                else -> WeekParity.ALL
            }
        }
    }
}
