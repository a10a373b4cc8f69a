package com.cyrovio.schedule.core.data.school

/** 学校配置关键值的速览，供界面展示。 */
data class ProfileDigest(
    val weekStart: String,
    val sectionCount: Int,
    val firstStart: String,
    val lastEnd: String,
    val termWeeks: Int,
    val parity: String,
    val holiday: String,
    val login: String,
)
