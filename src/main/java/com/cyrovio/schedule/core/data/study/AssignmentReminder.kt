package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

/**
 * 作业提醒项。
 *
 * [leadMinutes] 为提前量（分钟），[fireAt] 为触发时刻；[overdue] 为真时表示作业已超期。
 */
data class AssignmentReminder(
    val assignmentId: String,
    val courseName: String,
    val title: String,
    val dueAt: LocalDateTime,
    val leadMinutes: Int,
    val fireAt: LocalDateTime,
    val priority: StudyPriority,
    val overdue: Boolean,
)
