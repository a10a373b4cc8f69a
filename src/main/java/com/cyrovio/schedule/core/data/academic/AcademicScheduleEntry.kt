/*
 * Describes one timetable slot: the weekday, an inclusive range of sections, and the weeks it runs
 * in, optionally narrowed to odd or even weeks. It builds display strings from these values.
 * conflictsWith counts two entries as clashing only when both sectionOverlap and weekOverlap
 * agree.
 */
package com.cyrovio.schedule.core.data.academic

data class AcademicScheduleEntry(
    val courseCode: String,
    val courseName: String,
    val teacher: String = "",
    val room: String = "",
    val weekday: Int,
    val startSection: Int,
    val endSection: Int,
    val weeks: List<Int> = emptyList(),
    val parity: ScheduleParity = ScheduleParity.All,
    val attribute: String = "",
    val credit: Double = 0.0,
    val importable: Boolean = true,
) {
    val sectionText: String
        get() = "第$startSection-${endSection}节"

    val weekdayText: String
        get() = AcademicWeekday.label(weekday)

    /**
     * Lists of two or more weeks show only their minimum and maximum, so [1, 3, 8] reads 第1-8周. An
     * empty list falls back to the parity label.
     */
    val weeksText: String
        get() = when {
            weeks.isEmpty() -> parity.label
            weeks.size == 1 -> "第${weeks.first()}周"
            else -> "第${weeks.min()}-${weeks.max()}周"
        }

    val fullText: String
        get() = "$courseName $weekdayText $sectionText $weeksText"

    /**
     * Both section ranges are inclusive, so sections 1-2 and 2-3 overlap because they share
     * section 2.
     */
    fun sectionOverlap(other: AcademicScheduleEntry): Boolean {
        return weekday == other.weekday && startSection <= other.endSection && other.startSection <= endSection
    }

    fun weekOverlap(other: AcademicScheduleEntry): Boolean {
        // Week lists are compared only when both entries list weeks; every other case counts
        // as overlapping.
        if (weeks.isNotEmpty() && other.weeks.isNotEmpty()) {
            // Each side is first narrowed by its own parity. For example, weeks [1, 2, 3] with Odd
            // become {1, 3}, and [2, 4] with Even stays {2, 4}, so these two entries do not
            // overlap.
            val thisWeeks = weeks.filter { weekMatches(it, parity) }.toSet()
            val otherWeeks = other.weeks.filter { weekMatches(it, other.parity) }.toSet()
            return thisWeeks.intersect(otherWeeks).isNotEmpty()
        }
        return true
    }

    fun conflictsWith(other: AcademicScheduleEntry): Boolean {
        return sectionOverlap(other) && weekOverlap(other)
    }

    companion object {
        /**
         * Week numbers are compared by remainder, so week 0 counts as even.
         */
        fun weekMatches(week: Int, parity: ScheduleParity): Boolean = when (parity) {
            ScheduleParity.All -> true
            ScheduleParity.Odd -> week % 2 == 1
            ScheduleParity.Even -> week % 2 == 0
        }
    }
}
