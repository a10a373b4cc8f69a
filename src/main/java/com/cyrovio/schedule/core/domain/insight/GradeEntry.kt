/*
 * Raw input for one course; score and gradePoint are optional, and the type defaults to REQUIRED.
 */
package com.cyrovio.schedule.core.domain.insight

data class GradeEntry(
    val courseName: String,
    val credits: Double,
    val score: Double? = null,
    val gradePoint: Double? = null,
    val courseType: GradeCourseType = GradeCourseType.REQUIRED,
)
