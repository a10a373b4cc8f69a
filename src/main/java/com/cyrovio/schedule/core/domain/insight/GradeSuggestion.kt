package com.cyrovio.schedule.core.domain.insight

/**
 * 冲刺课程建议。
 */
data class GradeSuggestion(
    val courseName: String,
    val score: Double,
    val credits: Double,
    val gap: Double,
    val impact: Double,
    val courseType: GradeCourseType
)
