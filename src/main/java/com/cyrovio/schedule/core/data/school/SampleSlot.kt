package com.cyrovio.schedule.core.data.school

/** 示例周时间槽。 */
data class SampleSlot(
    val number: Int,
    val startTime: String,
    val endTime: String,
    val alias: String?,
    val bigSection: Int,
    val isEvening: Boolean,
    val durationMinutes: Int,
)
