package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

data class StudyTodo(
    val id: String,
    val title: String,
    val note: String = "",
    val dueAt: LocalDateTime? = null,
    val priority: StudyPriority = StudyPriority.NORMAL,
    val estimateMinutes: Int = 30,
    val done: Boolean = false,
    val doneAt: LocalDateTime? = null,
    val tags: List<String> = emptyList(),
    val repeat: TodoRepeat = TodoRepeat.ONCE,
    val courseName: String? = null,
    val habitId: String? = null,
    val createdAt: LocalDateTime,
) {
    fun isOverdue(now: LocalDateTime): Boolean =
        !done && dueAt != null && dueAt.isBefore(now)
}
