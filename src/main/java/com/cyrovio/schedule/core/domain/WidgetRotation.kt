package com.cyrovio.schedule.core.domain

import java.time.LocalTime

/**
 * Pure rotation/ordering policy shared by every schedule-aware widget.
 *
 *  1. Finished items ([isFinished]: end not after now) can be filtered out.
 *  2. When more than `capacity` items remain, the first item is pinned and the rest
 *     rotate every `intervalMillis`.
 *  3. Exams sort above events above courses.
 *
 * No Android, no persistence: these are pure functions keyed on a millis tick.
 */
object WidgetRotation {

    const val MIN_INTERVAL_SECONDS = 60
    const val MAX_INTERVAL_SECONDS = 1800
    const val DEFAULT_INTERVAL_SECONDS = 300

    /**
     * Out-of-range values snap to the nearest bound, e.g. 10 becomes 60 and 5000 becomes 1800.
     */
    fun clampSeconds(seconds: Int): Int = seconds.coerceIn(MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS)

    /**
     * The 1000L literal makes the product a Long, e.g. 300 seconds gives 300000 millis.
     */
    fun intervalMillis(seconds: Int): Long = clampSeconds(seconds) * 1000L

    /** An item whose end time is not after now is finished; no end time means not finished. */
    fun isFinished(endTime: LocalTime?, now: LocalTime): Boolean = endTime != null && !endTime.isAfter(now)

    /** Window index advances once per [intervalMillis] and wraps around [windowCount]. */
    fun windowIndex(windowCount: Int, intervalMillis: Long, nowMillis: Long): Int =
        if (windowCount <= 1 || intervalMillis <= 0) 0 else ((nowMillis / intervalMillis) % windowCount).toInt()

    /**
     * Deterministic rotation over an already-ordered list. Pins the head and slides the
     * remaining [capacity] - 1 slots through the rest every [intervalMillis]; the same
     * instant always gives the same window. When everything fits, no rotation.
     */
    fun <T> visibleWindow(remaining: List<T>, capacity: Int, intervalMillis: Long, nowMillis: Long): List<T> {
        if (remaining.isEmpty() || capacity <= 0) return emptyList()
        // When everything fits, the input list itself is returned in its own order.
        if (remaining.size <= capacity) return remaining

        val pinned = remaining.first()
        val rest = remaining.drop(1)
        val slots = (capacity - 1).coerceAtLeast(0)
        // With capacity 1 only the pinned head is ever shown.
        if (slots == 0 || rest.isEmpty()) return listOf(pinned)

        // Example: 8 items, capacity 4, so rest has 7 and slots is 3. That makes maxStart 4 and
        // gives five windows, starting at offsets 0 to 4.
        val maxStart = (rest.size - slots).coerceAtLeast(0)
        // A negative nowMillis gives a negative remainder, so the clamp keeps subList in range.
        val offset = windowIndex(maxStart + 1, intervalMillis, nowMillis).coerceIn(0, maxStart)
        return listOf(pinned) + rest.subList(offset, offset + slots)
    }

    // ---- Kind-level ordering policy ----

    /** Priority by kind: Exam > Event > Course. Lower = shown first. */
    fun kindPriority(kind: WidgetContentKind): Int = when (kind) {
        WidgetContentKind.EXAM -> 0
        WidgetContentKind.EVENT -> 1
        WidgetContentKind.COURSE -> 2
    }

    /** True when the entry's explicit end time-of-day has passed; entries without an end are never finished. */
    fun <T> isEntryFinished(entry: WidgetEntry<T>, now: LocalTime): Boolean = isFinished(entry.end, now)

    /** Drop finished timed items. */
    fun <T> unfinished(entries: List<WidgetEntry<T>>, now: LocalTime): List<WidgetEntry<T>> =
        entries.filterNot { isEntryFinished(it, now) }

    /** Order entries: Exam > Event > Course, then by start, then by end; missing times sink to the end. */
    fun <T> orderEntries(entries: List<WidgetEntry<T>>): List<WidgetEntry<T>> {
        // sortedWith is stable, so entries that tie on kind, start and end keep their input order.
        return entries.sortedWith(
            compareBy<WidgetEntry<T>> { kindPriority(it.kind) }
                .thenBy { it.start ?: LocalTime.MAX }
                .thenBy { it.end ?: LocalTime.MAX },
        )
    }

    /**
     * Orders one day's mixed entries by policy, then keeps the rotating window of
     * [capacity] items. Finished entries are not removed here.
     */
    fun <T> visibleEntries(
        entries: List<WidgetEntry<T>>,
        capacity: Int,
        intervalMillis: Long,
        nowMillis: Long,
    ): List<WidgetEntry<T>> {
        if (entries.isEmpty() || capacity <= 0) return emptyList()
        val ordered = orderEntries(entries)
        // Non-course items (exams/events) go ahead of courses.
        val nonCourses = ordered.filter { it.kind != WidgetContentKind.COURSE }
        val courses = ordered.filter { it.kind == WidgetContentKind.COURSE }
        // Each filter keeps the order from orderEntries within its group.
        return visibleWindow(nonCourses + courses, capacity, intervalMillis, nowMillis)
    }
}
