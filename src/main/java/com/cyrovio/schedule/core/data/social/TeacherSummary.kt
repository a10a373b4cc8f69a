package com.cyrovio.schedule.core.data.social

/** 教师聚合(由评价汇总)。 */
data class TeacherSummary(
    val teacher: String,
    val reviewCount: Int,
    val overall: Double,
    val recommendRate: Int,
)
