/*
 * Seven or more daily plans under one start date, with task counts and a completion ratio derived
 * from every day's scheduled and overflow lists.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate

data class WeeklyPlan(
    val startDate: LocalDate,
    val days: List<DailyPlan>,
) {
    /**
     * A task that appears in several daily plans is counted once per day.
     */
    val totalTasks: Int get() = days.sumOf { it.scheduled.size + it.overflow.size }
    val doneTasks: Int get() = days.sumOf { d -> (d.scheduled + d.overflow).count { it.done } }
    /**
     * With no tasks this is 0 instead of a division by zero.
     */
    val completion: Float get() = if (totalTasks == 0) 0f else doneTasks.toFloat() / totalTasks
}
