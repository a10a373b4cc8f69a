/*
 * Describes a plan issue for chosen weeks beyond 1..totalWeeks that were ignored, and names no
 * other course.
 */
package com.cyrovio.schedule.core.domain.planning

/** 选周含教学范围外的周，越界部分已被忽略。 */
data class WeekOutOfRange(
    override val day: Int?,
    override val weeks: List<Int>,
    val totalWeeks: Int,
) : PlanIssue() {
    override val kind: IssueKind get() = IssueKind.WEEK_OUT_OF_RANGE
    /**
     * The issue involves one course only, so both other-course fields are null.
     */
    override val otherCourseId: String? get() = null
    override val otherCourseName: String? get() = null
    override fun describe(): String =
        "周次${weeksLabel(weeks)}超出 1-$totalWeeks 的教学范围，越界部分已忽略"
}
