/*
 * Decides on which days a recurring study task falls. occurrencesBetween walks the range one day
 * at a time and asks occursOnSingle about each day under the repeat rule; occursOn reuses it with
 * a one-day range.
 */
package com.cyrovio.schedule.core.data.study

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 一个周期学习任务——复习、背单词、刷题、整理错题。
 *
 * 复用 [TodoRepeat] 描述重复语义。
 *
 * @property targetMinutes 目标时长（分钟）。
 * @property colorIndex 卡片配色方案槽位。
 */
data class StudyHabit(
    val id: String,
    val title: String,
    val repeat: TodoRepeat = TodoRepeat.DAILY,
    val startDate: LocalDate,
    val colorIndex: Int = 0,
    val targetMinutes: Int = 30,
) {
    /** 该任务在给定日期是否发生 */
    fun occursOn(date: LocalDate): Boolean =
        occurrencesBetween(date, date).isNotEmpty()

    /**
     * [from, to]（含两端）内的每一个发生日，最多逐日检查 1000 天。
     */
    fun occurrencesBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
        // A reversed range, or one that ends before startDate, yields an empty list.
        if (to.isBefore(startDate) || from.isAfter(to)) return emptyList()
        val result = mutableListOf<LocalDate>()
        var d = from
        // 上界只是兜底
        var guard = 0
        // guard caps the walk at 1000 days, so only the first 1000 days of a longer range are
        // checked.
        while (!d.isAfter(to) && guard++ < 1000) {
            if (occursOnSingle(d)) result += d
            d = d.plusDays(1)
        }
        return result
    }

    private fun occursOnSingle(date: LocalDate): Boolean {
        if (date.isBefore(startDate)) return false
        return when (repeat) {
            TodoRepeat.ONCE -> date == startDate
            TodoRepeat.DAILY -> true
            TodoRepeat.WEEKDAYS -> date.dayOfWeek != DayOfWeek.SATURDAY &&
                date.dayOfWeek != DayOfWeek.SUNDAY
            // WEEKLY counts days from startDate; e.g. a start on the 1st matches the 8th, since 7
            // % 7 == 0.
            TodoRepeat.WEEKLY -> ChronoUnit.DAYS.between(startDate, date) % 7 == 0L
            // A start on the 31st matches only months that have a 31st.
            TodoRepeat.MONTHLY -> date.dayOfMonth == startDate.dayOfMonth
        }
    }
}
