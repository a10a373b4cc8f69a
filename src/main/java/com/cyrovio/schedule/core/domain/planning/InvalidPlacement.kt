/*
 * Reports a candidate whose weekday, sections or total weeks cannot be compared, and keeps the
 * values involved; it has no weeks and no other course.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * 无效候选 / 候选无效:星期、节次或总周数非法。
 */
data class InvalidPlacement(
    override val day: Int?,
    val problem: PlacementProblem,
    val startSection: Int = 0,
    val endSection: Int = 0,
    val totalWeeks: Int = 0,
) : PlanIssue() {
    override val kind: IssueKind get() = IssueKind.INVALID_PLACEMENT
    override val weeks: List<Int> get() = emptyList()
    override val otherCourseId: String? get() = null
    override val otherCourseName: String? get() = null
    /**
     * Only the problem label reaches the text. startSection, endSection and totalWeeks default to
     * 0 and never appear in it.
     */
    override fun describe(): String = "候选无效：${problem.label}"
}
