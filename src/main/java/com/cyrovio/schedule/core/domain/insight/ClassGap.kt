/*
 * Describes a gap in minutes on one date between a from-course and a to-course.
 */
package com.cyrovio.schedule.core.domain.insight

import java.time.LocalDate

data class ClassGap(
    val date: LocalDate,
    val weekday: Int,
    val minutes: Int,
    val fromCourseId: String,
    val fromCourseName: String,
    val toCourseId: String,
    val toCourseName: String
)
