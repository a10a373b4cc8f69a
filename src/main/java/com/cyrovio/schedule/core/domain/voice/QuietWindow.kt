/*
 * Models a recurring quiet period by minute of day and weekday, and answers whether it is active,
 * how long remains and at what minute it ends. isActive is the gate: minutesUntilEnd and
 * resumeMinute return neutral values when it is false, so they follow its day and
 * midnight-crossing rules. describe renders the settings as Chinese text, and the companion holds
 * preset windows.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek

/**
 * 静默时段。
 *
 * 时段在 [startMinute]–[endMinute]（含头不含尾）内活动，且只在 [days] 里的日子生效。
 * 允许跨午夜（22:00 → 07:00）：午夜后的部分算在起始那天的周几上。
 */
data class QuietWindow(
    val enabled: Boolean = false,
    /** 以每天 0 点起算的分钟数。 */
    val startMinute: Int = 22 * 60,
    val endMinute: Int = 7 * 60,
    val days: Set<DayOfWeek> = DayOfWeek.entries.toSet(),
    /** 考试提醒是否作为例外。 */
    val allowExamReminders: Boolean = true,
    /** 紧急提醒是否作为例外。 */
    val allowUrgent: Boolean = true,
) {
    /**
     * 给定日历日（[day]）和钟点（[minuteOfDay]，0 到 1439），时段是否活动？
     */
    fun isActive(day: DayOfWeek, minuteOfDay: Int): Boolean {
        // A disabled window or an empty day set is never active, whatever the time.
        if (!enabled || days.isEmpty()) return false
        // Out-of-range minutes are clamped rather than rejected, so -5 acts as 0 and 2000 acts as
        // 1439.
        val m = minuteOfDay.coerceIn(0, 24 * 60 - 1)
        if (startMinute == endMinute) {
            // Degenerate "whole day" window — only the configured days.
            return day in days
        }
        return if (startMinute < endMinute) {
            day in days && m >= startMinute && m < endMinute
        } else {
            // Crosses midnight: evening portion belongs to today's flag,
            // the small hours belong to yesterday's flag.
            when {
                m >= startMinute -> day in days
                // With the Night preset, 02:00 on a Tuesday is active only if Monday is in days,
                // because that part of the window began on Monday evening.
                m < endMinute -> day.minus(1) in days
                else -> false
            }
        }
    }

    /** 距当前时段结束还有多少分钟（不活动则为 0）。 */
    fun minutesUntilEnd(day: DayOfWeek, minuteOfDay: Int): Int {
        if (!isActive(day, minuteOfDay)) return 0
        val m = minuteOfDay.coerceIn(0, 24 * 60 - 1)
        // Equal start and end count as a whole day, so 1440 is reported instead of 0.
        if (startMinute == endMinute) return 24 * 60
        // For the Night preset at 23:00 (1380), m is not below 420, so the result is (1440 - 1380)
        // + 420 = 480. At 03:00 (180), it is 420 - 180 = 240.
        return if (m < endMinute) endMinute - m else (24 * 60 - m) + endMinute
    }

    /** 时段结束时的钟点分钟数；不活动则原样返回 [minuteOfDay]。 */
    fun resumeMinute(day: DayOfWeek, minuteOfDay: Int): Int {
        if (!isActive(day, minuteOfDay)) return minuteOfDay
        // The modulo wraps past midnight: 1380 + 480 = 1860 becomes 420 (07:00). A whole-day
        // window gives m + 1440, which wraps back to m.
        return (minuteOfDay + minutesUntilEnd(day, minuteOfDay)) % (24 * 60)
    }

    /**
     * A disabled window returns a fixed label before any formatting, and the exception part is
     * added only when at least one allow flag is set.
     */
    fun describe(): String {
        if (!enabled) return "未开启"
        val time = "${formatMinute(startMinute)} 至 ${formatMinute(endMinute)}"
        val exceptions = buildList {
            if (allowExamReminders) add("考试提醒例外")
            if (allowUrgent) add("紧急提醒例外")
        }
        return buildString {
            append(time)
            append(" · ")
            append(describeDays(days))
            if (exceptions.isNotEmpty()) {
                append(" · ")
                append(exceptions.joinToString("、"))
            }
        }
    }

    companion object {
        val Disabled = QuietWindow(enabled = false)

        /** 典型的夜间静默：22:00 → 07:00，每天。 */
        val Night = QuietWindow(enabled = true, startMinute = 22 * 60, endMinute = 7 * 60)

        /** 典型的工作时间静默：周一到周五 08:00 → 18:00。 */
        val WorkHours = QuietWindow(
            enabled = true,
            startMinute = 8 * 60,
            endMinute = 18 * 60,
            days = setOf(
                DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY,
            ),
            allowExamReminders = true,
        )
    }
}
