/*
 * Holds one date's exams, with their count and total duration summed as Long minutes.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate

/** 某一天要考的所有考试。 */
data class ExamDay(
    val date: LocalDate,
    val exams: List<StudyExam>
) {
    val count: Int get() = exams.size
    val totalMinutes: Long get() = exams.sumOf { it.durationMinutes.toLong() }
}
