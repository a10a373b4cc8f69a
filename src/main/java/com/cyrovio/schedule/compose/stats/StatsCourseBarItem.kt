package com.cyrovio.schedule.compose.stats

/** 比例条中的一门课。 */
data class StatsCourseBarItem(
    val courseId: String,
    val courseName: String,
    val minutes: Int,
    val shareText: String,
    val colorIndex: Int,
)
