package com.cyrovio.schedule.core.data.campus

import kotlin.math.max

/**
 * Wraps any minute, including negatives, into 0..1439; e.g. -30 becomes 1410 and 1500 becomes 60.
 */
internal fun OpeningWindow.remainingMinutes(minuteOfDay: Int): Int {
    val now = (minuteOfDay % 1440 + 1440) % 1440
    val end = if (overnight) endMinute + 1440 else endMinute
    val start = if (overnight && now < endMinute) startMinute - 1440 else startMinute
    return end - max(start, now)
}

/** 距离展示，返回如 “250m” / “1.2km”，负数视为未知。 */
fun distanceText(meters: Int): String = if (meters < 0) "未知" else if (meters < 1000) "${meters}m" else "%.1fkm".format(meters / 1000.0)
