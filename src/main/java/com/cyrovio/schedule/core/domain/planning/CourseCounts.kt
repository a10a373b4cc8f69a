package com.cyrovio.schedule.core.domain.planning

/** 课程总表的轻量计数。 */
data class CourseCounts(
    val distinctCourses: Int,
    val passed: Int,
    val failed: Int,
    val inProgress: Int,
    val unknown: Int,
    val zeroCredit: Int
)
