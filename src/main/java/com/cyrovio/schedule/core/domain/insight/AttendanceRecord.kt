package com.cyrovio.schedule.core.domain.insight

/** 单条签到记录。 */
data class AttendanceRecord(
    val courseId: String,
    val date: String,
    val status: AttendanceStatus,
)
