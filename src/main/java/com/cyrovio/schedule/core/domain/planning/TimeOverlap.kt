/*
 * Reports that this course and another course share a time slot on the same weekday in the given
 * weeks, as a PlanIssue of kind TIME_OVERLAP.
 */
package com.cyrovio.schedule.core.domain.planning

/** 同一周时间完全重叠（同一时段两门课）。 */
data class TimeOverlap(
    override val day: Int,
    override val weeks: List<Int>,
    val startSection: Int,
    val endSection: Int,
    val otherStartSection: Int,
    val otherEndSection: Int,
    override val otherCourseId: String?,
    override val otherCourseName: String,
) : PlanIssue() {
    override val kind = IssueKind.TIME_OVERLAP
    /**
     * Gives this course's weekday and sections first, then the other course's name and sections,
     * then the weeks.
     */
    override fun describe() =
        "${weekdayLabel(day)}${sectionLabel(startSection, endSection)} 与《$otherCourseName》" +
        "${sectionLabel(otherStartSection, otherEndSection)} 在${weeksLabel(weeks)}完全重叠"
}
