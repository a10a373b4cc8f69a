/*
 * Holds one course's plan-page data and derives usable credits and a pass status from its raw
 * fields.
 */
package com.cyrovio.schedule.core.domain.planning

/** 计划页使用的课程数据。 */
data class StudentCourse(
    val courseId: String,
    val name: String,
    val credits: Double,
    val module: PlanModule,
    val term: String = "",
    val score: Double? = null,
    val passed: Boolean? = null,
    val inProgress: Boolean = false,
) {
    /** 成绩，即 [score]。 */
    val grade: Double?
        get() = score

    /**
     * NaN, infinite and negative credits all count as 0.0.
     */
    val normalizedCredits: Double
        get() = if (credits.isFinite()) credits.coerceAtLeast(0.0) else 0.0

    /**
     * Precedence is inProgress, then the explicit passed flag, then score against passScore
     * inclusive; with the default, 60 passes and 59.5 fails.
     */
    fun status(passScore: Int = 60): CourseStatus = when {
        inProgress -> CourseStatus.IN_PROGRESS
        passed == true -> CourseStatus.PASSED
        passed == false -> CourseStatus.FAILED
        score != null -> if (score >= passScore) CourseStatus.PASSED else CourseStatus.FAILED
        else -> CourseStatus.UNKNOWN
    }
}
