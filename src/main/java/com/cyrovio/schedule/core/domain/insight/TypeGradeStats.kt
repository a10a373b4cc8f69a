/*
 * Holds grade totals for one course type, with an optional average score and a preformatted credit
 * share.
 */
package com.cyrovio.schedule.core.domain.insight

data class TypeGradeStats(
    val type: GradeCourseType,
    val courseCount: Int,
    val credits: Double,
    val gpa4: Double,
    val gpa5: Double,
    val averageScore: Double?,
    val creditShareText: String,
)
