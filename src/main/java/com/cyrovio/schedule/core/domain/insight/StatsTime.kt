/*
 * Stateless helpers for the insight statistics: clock durations, minute and percent formatting and
 * parsing, decimal rounding, and week-range labels. Date parsing and week/date lookups pass
 * straight to SemesterStore and ScheduleCalendar, so they follow the same rules. Durations use
 * PeriodTimeline clock parsing. No state is shared, so calls can come in any order.
 */
package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate

object StatsTime {

    const val MINUTES_PER_HOUR = 60
    const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

    private val WEEKDAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun parseDate(text: String?): LocalDate? = SemesterStore.parseDate(text)

    fun parseIsoDate(text: String?): LocalDate? = parseDate(text)

    fun isoDate(date: LocalDate): String = date.toString()

    /**
     * Day 1 maps to the first label. Days outside 1..7 fall back to a built label instead of
     * failing.
     */
    fun weekdayLabel(day: Int): String =
        WEEKDAY_LABELS.getOrElse(day - 1) { "第${day}天" }

    /**
     * Uses the same mapping, but returns null when out of range so callers can detect it.
     */
    fun weekdayLabelOrNull(day: Int): String? = WEEKDAY_LABELS.getOrNull(day - 1)

    /**
     * Returns null if either clock fails to parse. Example: 23:00 to 01:00 gives -1320, plus 1440
     * is 120. Equal times give 0, not a full day.
     */
    fun durationMinutes(startTime: String?, endTime: String?): Int? {
        val start = PeriodTimeline.parseClock(startTime) ?: return null
        val end = PeriodTimeline.parseClock(endTime) ?: return null
        val diff = PeriodTimeline.minuteOfDay(end) - PeriodTimeline.minuteOfDay(start)
        // An end before the start is taken as crossing midnight.
        return if (diff >= 0) diff else diff + MINUTES_PER_DAY
    }

    fun durationMinutes(slot: TimeSlot): Int? = durationMinutes(slot.startTime, slot.endTime)

    /**
     * The absolute value is taken on Long so that Int.MIN_VALUE stays positive. Example: -75 gives
     * "-1h 15m".
     */
    fun formatMinutes(minutes: Int): String {
        val sign = if (minutes < 0) "-" else ""
        val abs = kotlin.math.abs(minutes.toLong())
        val hour = abs / MINUTES_PER_HOUR
        val min = abs % MINUTES_PER_HOUR
        return "$sign${hour}h ${min}m"
    }

    /**
     * Drops a zero part: 45 gives "45m", 120 gives "2h", and 0 gives "0m".
     */
    fun formatMinutesCompact(minutes: Int): String {
        val sign = if (minutes < 0) "-" else ""
        val abs = kotlin.math.abs(minutes.toLong())
        val hour = abs / MINUTES_PER_HOUR
        val min = abs % MINUTES_PER_HOUR
        return when {
            hour == 0L -> "${sign}${min}m"
            min == 0L -> "${sign}${hour}h"
            else -> "$sign${hour}h ${min}m"
        }
    }

    /**
     * Input is trimmed and lowercased. It accepts "1h", "1h 30m", "90m" or a bare "90" as minutes.
     * Blank input, other shapes, or more than 59 minutes in the hour form give null. Example: "2H
     * 5m" gives 125.
     */
    fun parseMinutes(text: String?): Int? {
        val value = text?.trim()?.lowercase().orEmpty()
        if (value.isEmpty()) return null

        // Whitespace is optional between the parts, so "1h30m" also matches.
        Regex("^(\\d{1,4})h(?:\\s*(\\d{1,2})m)?$").find(value)?.let { match ->
            val hours = match.groupValues[1].toIntOrNull() ?: return null
            val mins = match.groupValues[2].ifEmpty { null }?.toIntOrNull() ?: 0
            if (mins !in 0..59) return null
            return hours * MINUTES_PER_HOUR + mins
        }

        Regex("^(\\d{1,5})m$").find(value)?.let { match ->
            return match.groupValues[1].toIntOrNull()
        }

        Regex("^(\\d{1,5})$").find(value)?.let { match ->
            return match.groupValues[1].toIntOrNull()
        }

        return null
    }

    fun percent(part: Int, whole: Int): String {
        if (whole <= 0 || part <= 0) return "0.0%"
        // Rounded to tenths of a percent.
        val tenths = (part.toLong() * 1000 + whole / 2) / whole
        return "${tenths / 10}.${tenths % 10}%"
    }

    /**
     * Scales both values to hundredths and reuses the Int version. Example: 1.5 of 4.0 becomes 150
     * of 400, giving "37.5%".
     */
    fun percent(part: Double, whole: Double): String {
        if (!part.isFinite() || !whole.isFinite() || whole <= 0.0 || part <= 0.0) return "0.0%"
        val pct = Math.round(part * 100).toInt()
        val denom = Math.round(whole * 100).toInt()
        return percent(pct, denom)
    }

    /**
     * This is the numeric form of percent, rounded to one decimal: 1 of 3 gives 33.3.
     */
    fun percentOf(part: Int, whole: Int): Double {
        if (whole <= 0 || part <= 0) return 0.0
        return round1(part.toDouble() * 100.0 / whole.toDouble())
    }

    /**
     * Non-finite input becomes 0.0 so that NaN never reaches a display.
     */
    fun round1(value: Double): Double {
        if (!value.isFinite()) return 0.0
        return Math.round(value * 10.0) / 10.0
    }

    fun round2(value: Double): Double {
        if (!value.isFinite()) return 0.0
        return Math.round(value * 100.0) / 100.0
    }

    /**
     * Decimals are clamped to 0..4, and non-finite values print as zeros. Example: 0.05 with 2
     * decimals rounds to 5, which is padded to "0.05".
     */
    fun formatDecimal(value: Double, decimals: Int = 1): String {
        val d = decimals.coerceIn(0, 4)
        val base = tenPower(d).toLong()
        if (!value.isFinite()) {
            return when (d) {
                0 -> "0"
                else -> "0." + "0".repeat(d)
            }
        }
        val rounded = Math.round(value * base)
        // The sign comes from the rounded value, so -0.04 at one decimal prints "0.0", not "-0.0".
        val sign = if (rounded < 0) "-" else ""
        val abs = kotlin.math.abs(rounded)
        val whole = abs / base
        val frac = abs % base
        return if (d == 0) {
            "$sign$whole"
        } else {
            val fracText = frac.toString().padStart(d, '0')
            "$sign$whole.$fracText"
        }
    }

    /**
     * Weeks below 1 are ignored. The range spans from smallest to largest even across gaps, and is
     * null when no week remains.
     */
    fun weekRange(weeks: List<Int>): IntRange? {
        val sorted = weeks.filter { it >= 1 }.sorted()
        if (sorted.isEmpty()) return null
        return sorted.first()..sorted.last()
    }

    fun weekRangeLabel(weeks: List<Int>): String {
        val sorted = weeks.distinct().filter { it >= 1 }.sorted()
        if (sorted.isEmpty()) return ""
        if (sorted.size == 1) return "${sorted.first()}周"
        // After dedup, weeks are continuous when the span equals the count. Example: [3,4,5] gives
        // 5-3+1 = 3, printed "3-5周". [1,3] is not continuous and goes to formatWeekList.
        val isContinuous = sorted.last() - sorted.first() + 1 == sorted.size
        return if (isContinuous) {
            "${sorted.first()}-${sorted.last()}周"
        } else {
            ScheduleCalendar.formatWeekList(sorted)
        }
    }

    fun weekDates(semesterStart: String?, week: Int, totalWeeks: Int): List<LocalDate> =
        ScheduleCalendar.datesOfWeek(semesterStart, week, totalWeeks)

    fun weekOf(date: LocalDate, semesterStart: String?, totalWeeks: Int): Int? =
        ScheduleCalendar.scheduleWeekForDateOrNull(date, semesterStart, totalWeeks)

    /**
     * Only 0..4 arrive here, because formatDecimal clamps first.
     */
    private fun tenPower(decimals: Int): Int = when (decimals) {
        0 -> 1
        1 -> 10
        2 -> 100
        3 -> 1000
        else -> 10000
    }
}
