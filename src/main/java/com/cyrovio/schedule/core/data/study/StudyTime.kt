package com.cyrovio.schedule.core.data.study

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** 学习页面共用的时间文字。 */
object StudyTime {
    fun twoDigits(value: Int): String = value.toString().padStart(2, '0')

    /** 2024-03-05 */
    fun formatDate(date: LocalDate): String = "${date.year}-${twoDigits(date.monthValue)}-${twoDigits(date.dayOfMonth)}"

    /** 3/5 */
    fun formatShortDate(date: LocalDate): String = "${date.monthValue}/${date.dayOfMonth}"

    /** 2024-03-05 08:30 */
    fun formatDateTime(time: LocalDateTime): String =
        "${formatDate(time.toLocalDate())} ${twoDigits(time.hour)}:${twoDigits(time.minute)}"

    /** 90 → "1 小时 30 分钟"；45 → "45 分钟"。 */
    fun duration(minutes: Int): String {
        val m = minutes.coerceAtLeast(0)
        return when {
            m < 60 -> "$m 分钟"
            m % 60 == 0 -> "${m / 60} 小时"
            else -> "${m / 60} 小时 ${m % 60} 分钟"
        }
    }

    /** 相对 [today] 的日期说法：今天、明天、昨天、N 天后、N 天前。 */
    fun relativeDay(date: LocalDate, today: LocalDate): String {
        val days = ChronoUnit.DAYS.between(today, date)
        return when (days) {
            0L -> "今天"
            1L -> "明天"
            2L -> "后天"
            -1L -> "昨天"
            else -> if (days > 0) "$days 天后" else "${-days} 天前"
        }
    }

    /** 截止说明：还剩多久或已逾期多久。 */
    fun dueText(dueAt: LocalDateTime, now: LocalDateTime): String {
        val minutes = ChronoUnit.MINUTES.between(now, dueAt)
        val abs = if (minutes < 0) -minutes else minutes
        val span = if (abs >= 24 * 60) "${abs / (24 * 60)} 天" else duration(abs.toInt())
        return if (minutes < 0) "已逾期 $span" else "还剩 $span"
    }
}
