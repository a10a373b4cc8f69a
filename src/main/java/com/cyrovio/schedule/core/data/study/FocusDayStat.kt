package com.cyrovio.schedule.core.data.study

import java.time.LocalDate

/** 一天的专注统计。 */
data class FocusDayStat(
    val date: LocalDate,
    val minutes: Int,
    val sessions: Int,
    val goalMinutes: Int
) {
    /** 当日目标完成比例 0~1。 */
    val goalRatio: Float
        get() = if (goalMinutes <= 0) 0f else (minutes.toFloat() / goalMinutes).coerceIn(0f, 1f)
}
