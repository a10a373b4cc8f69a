/*
 * Decides whether an instant falls inside a daily quiet window, using its zone, and moves a quiet
 * instant to the end of that window. Both bounds are clamped to 0..1439 before use. isQuiet
 * handles same-day windows and overnight windows separately. nextAllowed first asks isQuiet, then
 * builds the end time on the correct local day.
 */
package com.cyrovio.schedule.core.domain.reminder

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/**
 * 静默时段（含星期掩码）。
 *
 * 三字段：[startMinute]/[endMinute] 起止（一天中的分钟数 0..1439），[weekdayMask] 周几生效的
 * 7 位位掩码（周一=bit0…周日=bit6，bit=1 生效）。起止相等 或 星期掩码=0 即停用。
 *
 * 跨天（22:00→07:00 这类）：生效日按**起点**算；若落在 00:00..end 的尾段，则按**昨天**（起点那天）算。
 */
data class QuietHours(
    val startMinute: Int = DEFAULT_START_MINUTE,
    val endMinute: Int = DEFAULT_END_MINUTE,
    val weekdayMask: Int = ALL_DAYS,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * With disabled(), start and end are both 0 and the mask is 0, so either check alone turns the
     * window off.
     */
    val isEnabled: Boolean
        get() = start != end && (weekdayMask and ALL_DAYS) != 0

    /**
     * An out-of-range value is clamped: 1500 becomes 1439 and -5 becomes 0.
     */
    private val start: Int get() = startMinute.coerceIn(0, MINUTES_PER_DAY - 1)
    private val end: Int get() = endMinute.coerceIn(0, MINUTES_PER_DAY - 1)

    /** [day] 是否启用（周一=bit0 … 周日=bit6） */
    fun isDayEnabled(day: DayOfWeek): Boolean = weekdayMask and (1 shl (day.value - 1)) != 0

    /** [instant] 是否落在静默时段内 */
    fun isQuiet(instant: Instant): Boolean {
        if (!isEnabled) return false
        val zoned = instant.atZone(zone)
        // Seconds are dropped, so 06:59:59 counts as minute 419, which is still inside a window
        // ending at 420.
        val minuteOfDay = zoned.hour * 60 + zoned.minute
        // start > end means the window crosses midnight; start == end never gets here because
        // isEnabled is false.
        return if (start < end) {
            // 同天区间（如 08:00→12:00）：落在区间内且"该日"启用
            minuteOfDay in start until end && isDayEnabled(zoned.dayOfWeek)
        } else {
            // 跨天（如 22:00→07:00）：尾段归属起点日（= 昨天起算）
            when {
                minuteOfDay >= start -> isDayEnabled(zoned.dayOfWeek)
                // With 22:00→07:00 and only Monday enabled, Tuesday 03:00 is quiet because its
                // window began on Monday.
                minuteOfDay < end -> isDayEnabled(zoned.toLocalDate().minusDays(1).dayOfWeek)
                else -> false
            }
        }
    }

    fun isQuiet(instantMillis: Long): Boolean = isQuiet(Instant.ofEpochMilli(instantMillis))

    /**
     * [instant] 若在静默时段内，顺延至该段静默的结束时刻；不在静默（或结束时刻不晚于它）则原样返回。
     */
    fun nextAllowed(instant: Instant): Instant {
        if (!isQuiet(instant)) return instant
        val zoned = instant.atZone(zone)
        val minuteOfDay = zoned.hour * 60 + zoned.minute
        // Only the evening part of an overnight window ends on the next day: Monday 23:00 under
        // 22:00→07:00 moves to Tuesday 07:00.
        val baseDay = if (start >= end && minuteOfDay >= end) {
            zoned.toLocalDate().plusDays(1) // 跨天区间的起点段：结束在次日
        } else {
            zoned.toLocalDate()
        }
        // The result has zero seconds; an end of 420 gives 07:00:00.
        val allowed = baseDay.atTime(end / 60, end % 60).atZone(zone).toInstant()
        return if (allowed.isAfter(instant)) allowed else instant
    }

    fun nextAllowed(instantMillis: Long): Long = nextAllowed(Instant.ofEpochMilli(instantMillis)).toEpochMilli()

    companion object {
        const val MINUTES_PER_DAY = 24 * 60

        /** 默认起点 22:00、终点 07:00，周一至周日全启用 */
        const val DEFAULT_START_MINUTE = 22 * 60
        const val DEFAULT_END_MINUTE = 7 * 60

        const val ALL_DAYS = 0b1111111
        // Bits 0 to 4 are Monday to Friday, and WEEKEND sets bits 5 and 6.
        const val WORKDAYS = 0b0011111 // 周一..周五
        const val WEEKEND = 0b1100000  // 周六..周日

        fun disabled(zone: ZoneId = ZoneId.systemDefault()): QuietHours =
            QuietHours(startMinute = 0, endMinute = 0, weekdayMask = 0, zone = zone)

        /** 供 UI 把勾选的星期折成掩码 */
        fun maskOf(vararg days: DayOfWeek): Int = days.fold(0) { acc, d -> acc or (1 shl (d.value - 1)) }
    }
}
