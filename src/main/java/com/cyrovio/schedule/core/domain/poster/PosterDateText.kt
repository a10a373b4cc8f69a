/*
 * Formats weekdays and dates as poster text, taking Chinese and English weekday names from fixed
 * lists and building numeric dates with Locale.US so that digits do not depend on the device
 * locale. All weekday lookups share one wrap-around formula on a 0-based index. rangeOfWeek relies
 * on PosterWeekLabel.weekMonday to find the Monday of a semester week.
 */
package com.cyrovio.schedule.core.domain.poster

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/** Date and weekday strings for posters. */
object PosterDateText {
    private val weekdayLong = listOf(
        "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日",
    )
    private val weekdayShort = listOf(
        "周一", "周二", "周三", "周四", "周五", "周六", "周日",
    )
    private val weekdayEn = listOf(
        "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN",
    )

    /** dayIndex: 0 = Monday .. 6 = Sunday */
    fun weekday(dayIndex: Int, short: Boolean = true): String {
        // Wraps any integer into 0..6, negatives included: -1 gives ((-1 % 7) + 7) % 7 = 6,
        // Sunday, and 8 gives 1, Tuesday.
        val i = ((dayIndex % 7) + 7) % 7
        return if (short) weekdayShort[i] else weekdayLong[i]
    }

    fun weekdayEnglish(dayIndex: Int): String = weekdayEn[((dayIndex % 7) + 7) % 7]

    /** "5/13" for a calendar date. */
    fun monthDay(date: LocalDate): String = "${date.monthValue}/${date.dayOfMonth}"

    /** "05.13" */
    fun dotted(date: LocalDate): String = String.format(Locale.US, "%02d.%02d", date.monthValue, date.dayOfMonth)

    /** "2025-05-13" */
    fun iso(date: LocalDate): String =
        String.format(Locale.US, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)

    /** "2025年5月13日" */
    fun chinese(date: LocalDate): String = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"

    /** "5/13–5/19": Monday to Sunday of the given semester week. */
    fun rangeOfWeek(semesterStart: LocalDate?, week: Int): String {
        // Without a semester start no week can be dated, so the range is an empty string.
        if (semesterStart == null) return ""
        val monday = PosterWeekLabel.weekMonday(semesterStart, week)
        val sunday = monday.plusDays(6)
        return "${monthDay(monday)}–${monthDay(sunday)}"
    }

    /** "2025-05-13 20:00" */
    fun dateTime(value: LocalDateTime): String =
        String.format(
            Locale.US,
            "%04d-%02d-%02d %02d:%02d",
            value.year, value.monthValue, value.dayOfMonth, value.hour, value.minute,
        )

    /** "05.13" */
    fun monthDotDay(value: LocalDateTime): String =
        String.format(Locale.US, "%02d.%02d", value.monthValue, value.dayOfMonth)

    /**
     * Editorial three-letter weekday for grid headers: MON..SUN.
     * Uses independent strings (not substring of Chinese weekday).
     */
    fun editorial(dayIndex: Int): String = weekdayEn[((dayIndex % 7) + 7) % 7]

    /**
     * Uses the same 0-based index as weekday (5 = Saturday, 6 = Sunday) but without wrapping, so
     * 12 does not count as a weekend here.
     */
    fun isWeekend(dayIndex: Int): Boolean = dayIndex == 5 || dayIndex == 6
}
