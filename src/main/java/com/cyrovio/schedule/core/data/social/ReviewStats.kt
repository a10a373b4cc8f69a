package com.cyrovio.schedule.core.data.social

/** 评价统计 */
data class ReviewStats(
    val total: Int,
    val visible: Int,
    val folded: Int,
    val anonymous: Int,
    val courses: Int,
    val averageOverall: Double,
    val recommendRate: Int,
    val pendingReports: Int,
    val topCourse: String?,
)
