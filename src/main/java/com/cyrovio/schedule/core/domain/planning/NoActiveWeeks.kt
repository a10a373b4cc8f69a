/*
 * Reports a day and section span whose parity leaves no valid teaching week, so scheduling it
 * creates no real class. It carries no weeks and no other course.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekParity

data class NoActiveWeeks(
    override val day: Int,
    val startSection: Int,
    val endSection: Int,
    val parity: WeekParity,
) : PlanIssue() {
    override val kind: IssueKind = IssueKind.NO_ACTIVE_WEEKS
    override val weeks: List<Int> = emptyList()
    override val otherCourseId: String? = null
    override val otherCourseName: String? = null

    override fun describe(): String =
        "${weekdayLabel(day)}${sectionLabel(startSection, endSection)}没有任何有效教学周" +
            "（${ScheduleCalendar.parityLabel(parity)}），排课不会产生实际课程"
}
