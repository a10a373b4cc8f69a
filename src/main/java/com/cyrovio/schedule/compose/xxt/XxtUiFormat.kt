/*
 * Formats epoch-millisecond times, scores and minute counts as Chinese display text, converting
 * every timestamp through the zone field. relative and dayLabel take the current time as an
 * argument instead of reading a clock, so one pair of inputs always gives the same text.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtTime
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object XxtUiFormat {

    /**
     * Read once when the object initialises, so a later change of the device zone is not picked
     * up.
     */
    private val zone: ZoneId = ZoneId.systemDefault()
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
    private val clockFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val monthDayFormatter = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
    private val fullDateFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)
    private val weekdayNames = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun dateTime(millis: Long): String = dateTimeFormatter.format(
        Instant.ofEpochMilli(millis).atZone(zone)
    )

    fun clock(millis: Long): String = clockFormatter.format(
        Instant.ofEpochMilli(millis).atZone(zone)
    )

    fun monthDay(millis: Long): String = monthDayFormatter.format(
        Instant.ofEpochMilli(millis).atZone(zone)
    )

    fun monthLabel(millis: Long): String =
        "${Instant.ofEpochMilli(millis).atZone(zone).monthValue}月"

    fun dayOfMonth(millis: Long): Int =
        Instant.ofEpochMilli(millis).atZone(zone).dayOfMonth

    fun weekday(millis: Long): String {
        val value = Instant.ofEpochMilli(millis).atZone(zone).dayOfWeek.value
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so Sunday maps to index 6, 周日.
        return weekdayNames[(value - 1).coerceIn(0, 6)]
    }

    /**
     * Checks run in order: null, then future times or gaps under a minute, minutes below 60,
     * same-day hours, the yesterday bound, a gap of 2 to 6 days, and finally a date with or
     * without the year.
     */
    fun relative(millis: Long?, now: Long): String {
        if (millis == null) return "时间未知"
        val diffMillis = now - millis
        if (diffMillis < 0) return "刚刚"
        val minutes = diffMillis / 60_000
        if (minutes < 1) return "刚刚"
        if (minutes < 60) return "$minutes 分钟前"

        val todayStart = XxtTime.startOfDay(now, zone)
        val yesterdayStart = XxtTime.plusDays(now, -1, zone)
        when {
            // Integer division truncates: a gap of 150 minutes is 9,000,000 ms / 3,600,000 = 2,
            // shown as 2 小时前.
            millis >= todayStart -> return "${diffMillis / 3_600_000} 小时前"
            millis >= yesterdayStart -> return "昨天 ${clock(millis)}"
        }

        val dayDiff = ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(millis).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        )
        // dayDiff compares calendar dates in zone, so values of 0, 1, or 7 and more fall through
        // to the date formats.
        if (dayDiff in 2..6) return "$dayDiff 天前"
        if (
            Instant.ofEpochMilli(millis).atZone(zone).year ==
            Instant.ofEpochMilli(now).atZone(zone).year
        ) return monthDay(millis)
        return fullDateFormatter.format(Instant.ofEpochMilli(millis).atZone(zone))
    }

    fun dayLabel(millis: Long, now: Long): String {
        val target = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The result is positive when target comes after today, so 1 means tomorrow and -1 means
        // yesterday; any other gap shows only the date.
        val relativeDay = when (ChronoUnit.DAYS.between(today, target)) {
            0L -> "今天"
            1L -> "明天"
            -1L -> "昨天"
            else -> null
        }
        val date = "${target.monthValue}月${target.dayOfMonth}日 ${weekday(millis)}"
        return if (relativeDay == null) date else "$relativeDay · $date"
    }

    fun deadline(millis: Long?): String =
        if (millis == null) "未设置截止时间" else "截止 ${dateTime(millis)}"

    /**
     * Whole values drop the decimal part, so 87.0 gives 87 while 4.5 stays 4.5 with one decimal.
     */
    fun score(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString()
        else "%.1f".format(Locale.CHINA, value)

    /**
     * Zero or negative input yields an empty string; 45 gives 45 分钟, 120 gives 2 小时, and 135 gives
     * 2 小时 15 分.
     */
    fun duration(minutes: Int): String {
        if (minutes <= 0) return ""
        val hours = minutes / 60
        val remainder = minutes % 60
        return when {
            hours <= 0 -> "$remainder 分钟"
            remainder == 0 -> "$hours 小时"
            else -> "$hours 小时 $remainder 分"
        }
    }
}
