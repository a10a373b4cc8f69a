/*
 * Holds the GPA results, with courses split into graded and missing lists. The totals, counts and
 * display texts are recomputed from these fields through StatsTime helpers on every read.
 */
package com.cyrovio.schedule.core.domain.insight

/**
 * 成绩统计返回。
 *
 * - gpa4 / gpa5:按有成绩的课计算
 * - graded:有成绩课的明细
 * - missing:无成绩或字段无效未参与 GPA 的课
 * - suggestions:冲刺课程建议
 */
data class GradeReport(
    val gpa4: Double,
    val gpa5: Double,
    val averageScore: Double?,
    val gradedCredits: Double,
    val missingCredits: Double,
    val graded: List<GradedCourse>,
    val byType: List<TypeGradeStats>,
    val missing: List<MissingGrade>,
    val suggestions: List<GradeSuggestion>
) {
    /**
     * Adds missing credits to graded ones, so this also counts courses kept out of GPA.
     */
    val totalCredits: Double get() = StatsTime.round2(gradedCredits + missingCredits)
    val gradedCount: Int get() = graded.size
    val missingCount: Int get() = missing.size

    val gpa4Text: String get() = StatsTime.formatDecimal(gpa4, 2)
    val gpa5Text: String get() = StatsTime.formatDecimal(gpa5, 2)
    /**
     * Shows "-" when there is no average score.
     */
    val averageScoreText: String get() = averageScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-"

    /** 5 分制与 4 分制绩点之差。 */
    val gpaGap: Double get() = StatsTime.round2(gpa5 - gpa4)

    /**
     * Matches names exactly. Returns the first match in graded order, or null if none.
     */
    fun course(courseName: String): GradedCourse? =
        graded.firstOrNull { it.courseName == courseName }
}
