package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

/** 规划后的任务（带 priority、reason 与 score）。 */
data class PlannedTask(
    val id: String,
    val title: String,
    val source: TodoSource,
    val courseName: String?,
    val dueAt: LocalDateTime?,
    val priority: StudyPriority,
    val estimateMinutes: Int,
    val done: Boolean,
    val sourceRefId: String,
    val reason: String,
    val score: Double,
)
