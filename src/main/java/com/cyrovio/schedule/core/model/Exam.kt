package com.cyrovio.schedule.core.model

/** 考试安排。 */
data class Exam(
    val courseName: String,
    val courseCode: String,
    val examTime: String,
    val location: String,
    val seatNumber: String,
    val teacher: String,
    val examType: String? = null,
)
