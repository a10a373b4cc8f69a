/*
 * Holds a course's details for speech and derives labels; the time label falls back to sections.
 */
package com.cyrovio.schedule.core.domain.voice

data class CourseSpeechInput(
    val id: String,
    val name: String,
    val teacher: String = "",
    val location: String = "",
    val dayOfWeek: Int = 1,
    val startSection: Int = 1,
    val endSection: Int = 1,
    val startTime: String = "",
    val endTime: String = "",
    val weeks: List<Int> = emptyList(),
    val note: String? = null,
    val colorIndex: Int = 0,
    val hasConflict: Boolean = false
) {
    /**
     * Start 3 and end 4 give the range form; an end not above the start names only the start.
     */
    val sectionLabel: String
        get() = if (endSection > startSection) "第${startSection}到${endSection}节" else "第${startSection}节"
    /**
     * Both times must be non-blank; otherwise the section label is used.
     */
    val timeLabel: String
        get() = if (startTime.isNotBlank() && endTime.isNotBlank()) {
            "$startTime 到 $endTime"
        } else {
            sectionLabel
        }
}
