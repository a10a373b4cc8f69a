/*
 * Exam details for speech; id and course name are required, the rest default to empty, and note
 * may be null.
 */
package com.cyrovio.schedule.core.domain.voice

data class ExamSpeechInput(
    val id: String,
    val courseName: String,
    val dateLabel: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val location: String = "",
    val seatNumber: String = "",
    val examType: String = "",
    val note: String? = null
)
