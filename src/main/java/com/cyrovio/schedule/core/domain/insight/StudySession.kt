/*
 * Holds one dated occurrence of a course, with its week, weekday, section span, minute range and
 * minutes split per DayPart. hasTiming holds only for positive minutes.
 */
package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.domain.DayPart
import java.time.LocalDate

data class StudySession(
    val courseId: String,
    val courseName: String,
    val date: LocalDate,
    val week: Int,
    val weekday: Int,
    val scheduledWeekday: Int,
    val startSection: Int,
    val endSection: Int,
    val startMinute: Int,
    val endMinute: Int,
    val minutes: Int,
    val partMinutes: Map<DayPart, Int>,
    val makeup: Boolean,
) {
    val hasTiming: Boolean get() = minutes > 0
}
