/*
 * One class period; label falls back to its number when the start time is blank, and range needs
 * both times.
 */
package com.cyrovio.schedule.core.domain.poster

data class PosterTimeSlot(
    val number: Int,
    val startTime: String,
    val endTime: String,
) {
    val label: String get() = if (startTime.isBlank()) "第${number}节" else startTime
    val range: String get() = if (startTime.isBlank() || endTime.isBlank()) "" else "$startTime-$endTime"
}
