/*
 * Exam label fields; everything except the course name defaults to an empty string.
 */
package com.cyrovio.schedule.core.domain.voice

data class ExamLabelInput(
    val courseName: String,
    val dateLabel: String = "",
    val timeLabel: String = "",
    val location: String = "",
    val seatNumber: String = ""
)
