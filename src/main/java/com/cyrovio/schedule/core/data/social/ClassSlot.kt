/*
 * A class that repeats weekly on one weekday over an inclusive period range, limited to a week
 * range and a parity. valid gates activeOn, which overlapsOnWeek and then overlapPeriods rely on,
 * so an invalid slot never overlaps anything. sanitized clamps the numbers into the same bounds
 * that valid checks.
 */
package com.cyrovio.schedule.core.data.social

/** 周内课程单节: weekday 1..7 */
data class ClassSlot(
    val courseName: String,
    val weekday: Int,           // 1..7
    val startPeriod: Int,       // 1-based
    val endPeriod: Int,         // 含
    val teacher: String = "",
    val location: String = "",
    val startWeek: Int = 1,
    val endWeek: Int = 16,
    val parity: WeekParity = WeekParity.ALL,
) {
    val valid: Boolean
        get() = courseName.isNotBlank() &&
            weekday in 1..7 &&
            startPeriod in 1..24 &&
            endPeriod in startPeriod..24 &&
            startWeek in 1..60 &&
            endWeek >= startWeek

    val periodSpan: Int get() = (endPeriod - startPeriod + 1).coerceAtLeast(0)

    fun sanitized(): ClassSlot {
        val sp = startPeriod.coerceIn(1, 24)
        // End is clamped from the already-clamped start, so a reversed range collapses to one
        // period: start 5, end 3 gives 5-5.
        val ep = endPeriod.coerceIn(sp, 24)
        val sw = startWeek.coerceIn(1, 60)
        val ew = endWeek.coerceIn(sw, 60)
        return copy(
            weekday = weekday.coerceIn(1, 7),
            startPeriod = sp,
            endPeriod = ep,
            startWeek = sw,
            endWeek = ew,
        )
    }

    fun activeOn(week: Int): Boolean =
        valid && week in startWeek..endWeek && parity.matches(week)

    fun overlapsOnWeek(other: ClassSlot, week: Int): Boolean {
        if (!activeOn(week) || !other.activeOn(week)) return false
        if (weekday != other.weekday) return false
        // Bounds are inclusive: periods 1-2 and 2-3 share period 2, so they count as overlapping.
        return startPeriod <= other.endPeriod && other.startPeriod <= endPeriod
    }

    fun overlapPeriods(other: ClassSlot, week: Int): Int {
        if (!overlapsOnWeek(other, week)) return 0
        val overlapStart = maxOf(startPeriod, other.startPeriod)
        val overlapEnd = minOf(endPeriod, other.endPeriod)
        // For 1-4 and 3-6 this is 4 - 3 + 1 = 2 shared periods.
        return (overlapEnd - overlapStart + 1).coerceAtLeast(0)
    }

    fun weekLabel(): String {
        val pw = when (parity) {
            WeekParity.ALL -> "$startWeek-$endWeek 周"
            else -> "$startWeek-$endWeek 周 ${parity.label}"
        }
        // A single all-parity week reads as "第 3 周" instead of "3-3 周".
        return if (parity == WeekParity.ALL && startWeek == endWeek) "第 $startWeek 周" else pw
    }
}
