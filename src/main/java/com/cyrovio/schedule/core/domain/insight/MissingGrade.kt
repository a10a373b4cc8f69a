package com.cyrovio.schedule.core.domain.insight

/** 无成绩 / 字段异常未参与 GPA 的课。 */
data class MissingGrade(
    val courseName: String,
    val credits: Double,
    val reason: MissingReason
)
