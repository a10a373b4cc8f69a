package com.cyrovio.schedule.core.data.campus

/**
 * A continuous period of operation expressed as minutes-of-day.
 *
 * [startMinute] and [endMinute] are minutes past midnight (0 = 00:00, 480 =
 * 08:00, 1320 = 22:00). A window may be "overnight" where [endMinute] <=
 * [startMinute], e.g. [22:00–06:00]. [contains] handles both
 * normal and overnight shapes transparently.
 */
data class OpeningWindow(
    val startMinute: Int,
    val endMinute: Int,
) {
    /** Length of the window in minutes (handles overnight). */
    val lengthMinutes: Int
        get() = if (endMinute > startMinute) endMinute - startMinute
        else (24 * 60 - startMinute) + endMinute

    /** True for a window that wraps past midnight, e.g. [22:00–06:00]. */
    val overnight: Boolean get() = endMinute <= startMinute

    /** Whether this window covers [minuteOfDay] (normalised into 0..1439). */
    fun contains(minuteOfDay: Int): Boolean {
        // Only the argument is normalised; startMinute and endMinute are compared as given, so
        // they should lie in 0..1439.
        val t = ((minuteOfDay % 1440) + 1440) % 1440
        // Equal start and end makes this branch always true, so such a window covers all 24 hours.
        return if (overnight) t >= startMinute || t < endMinute
        else t in startMinute until endMinute
    }
}
