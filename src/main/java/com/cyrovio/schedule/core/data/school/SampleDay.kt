/*
 * Holds one day of a sample week, with its slots, first and last clock times, class minutes and
 * evening count, and derives its idle gap and a one-line summary.
 */
package com.cyrovio.schedule.core.data.school

import java.time.LocalDate

/** 示例周某天。 */
data class SampleDay(
    val date: LocalDate,
    val dayIndex: Int,
    val label: String,
    val scheme: TimeSlotScheme,
    val slots: List<SampleSlot>,
    val firstStart: String?,
    val lastEnd: String?,
    val totalMinutes: Int,
    val eveningCount: Int,
) {
    /** 首节至末节总跨度扣除有课时长后的空档（分钟）。 */
    val gapMinutes: Int
        get() {
            val start = firstStart?.let(::clockToMinutes) ?: return 0
            val end = lastEnd?.let(::clockToMinutes) ?: return 0
            // If either clock is missing the gap is 0, and a negative result is clamped to 0.
            return (end - start - totalMinutes).coerceAtLeast(0)
        }

    fun summary(): String = buildString {
        append("${slots.size} 节")
        // The range is shown only when firstStart is set; a null lastEnd leaves it ending in a
        // bare dash.
        firstStart?.let { append(" · $it-${lastEnd ?: ""}") }
        if (eveningCount > 0) append(" · 晚课 $eveningCount 节")
    }
}
