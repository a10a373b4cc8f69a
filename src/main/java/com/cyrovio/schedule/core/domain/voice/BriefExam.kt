/*
 * Describes one exam by course name, start and end minutes (default 540 to 660), location, seat
 * and a type label.
 */
package com.cyrovio.schedule.core.domain.voice

data class BriefExam(
    val id: String,
    val courseName: String,
    val startMinute: Int = 9 * 60,
    val endMinute: Int = 11 * 60,
    val location: String = "",
    val seatNumber: String = "",
    val type: String = "考试"
) {
    /**
     * Both ends go through the same formatMinute helper that BriefCourse uses.
     */
    val timeLabel: String get() = "${formatMinute(startMinute)}–${formatMinute(endMinute)}"
}
