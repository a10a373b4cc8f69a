package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek
import java.util.Locale

/** Format a minute of the day as HH:mm, wrapping values outside one day. */
fun formatMinute(minuteOfDay: Int): String {
    // Double modulo wraps negative and oversized values into 0..1439, e.g. -30 becomes 1410
    // ("23:30") and 1500 becomes 60 ("01:00").
    val clamped = ((minuteOfDay % (24 * 60)) + 24 * 60) % (24 * 60)
    val hour = clamped / 60
    val minute = clamped % 60
    // Locale.ROOT keeps ASCII digits whatever the device locale.
    return "%02d:%02d".format(Locale.ROOT, hour, minute)
}

/** Describe a set of weekdays in a short Chinese phrase. */
fun describeDays(days: Set<DayOfWeek>): String {
    if (days.isEmpty()) return "未选择日期"
    if (days.size == 7) return "每天"
    if (days == setOf(
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY
        )
    ) {
        return "工作日"
    }
    if (days == setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) return "周末"
    val labels = mapOf(
        DayOfWeek.MONDAY to "周一",
        DayOfWeek.TUESDAY to "周二",
        DayOfWeek.WEDNESDAY to "周三",
        DayOfWeek.THURSDAY to "周四",
        DayOfWeek.FRIDAY to "周五",
        DayOfWeek.SATURDAY to "周六",
        DayOfWeek.SUNDAY to "周日"
    )
    // Iterating DayOfWeek.entries gives Monday-first order regardless of the set's iteration
    // order.
    return DayOfWeek.entries.filter { it in days }.joinToString("、") { labels.getValue(it) }
}
