package com.cyrovio.schedule.core.domain.insight

import java.time.LocalDate

/** 单门课程的纯展示模型 */
data class AttendanceSlice(
    val courseId: String,
    val courseName: String,
    val counts: AttendanceCounts,
    val rate: Double,
    val rateText: String,
    val ratePercent: Double,
    /** 严格口径的出勤率；与 [rate] 并列。 */
    val strictRate: Double,
    val strictRateText: String,
    val currentStreak: Int,
    val longestStreak: Int,
    val currentPunctualStreak: Int,
    val longestPunctualStreak: Int,
    val missedByWeekday: Map<Int, Int>,
    val lateByWeekday: Map<Int, Int>,
    val firstDate: LocalDate?,
    val lastDate: LocalDate?,
)
