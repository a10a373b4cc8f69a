/*
 * Records a plan issue where two courses' section ranges overlap on one weekday, but their week
 * parities differ, so they clash only in the listed weeks. describe() shows both section ranges,
 * the shared weeks and the two parity labels.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekParity

/** 两课节节次重叠，且仅在部分周次相撞（两者单双周不同）。 */
data class WeekParityOverlap(
    override val day: Int,
    override val weeks: List<Int>,
    val startSection: Int,
    val endSection: Int,
    val otherStartSection: Int,
    val otherEndSection: Int,
    val candidateParity: WeekParity,
    val otherParity: WeekParity,
    override val otherCourseId: String?,
    override val otherCourseName: String,
) : PlanIssue() {
    override val kind: IssueKind get() = IssueKind.WEEK_PARITY_OVERLAP
    /**
     * The candidate's parity label comes first, then the other course's, joined by a slash.
     */
    override fun describe(): String =
        "${weekdayLabel(day)}${sectionLabel(startSection, endSection)} 与《${otherCourseName}》${sectionLabel(otherStartSection, otherEndSection)} " +
            "仅在${weeksLabel(weeks)}相撞（${ScheduleCalendar.parityLabel(candidateParity)}/${ScheduleCalendar.parityLabel(otherParity)}）"
}
