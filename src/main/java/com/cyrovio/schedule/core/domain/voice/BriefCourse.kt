/*
 * Describes one course slot by its section range and start and end minutes (default 480 to 525),
 * and derives display labels from them.
 */
package com.cyrovio.schedule.core.domain.voice

data class BriefCourse(
    val id: String,
    val name: String,
    val teacher: String = "",
    val location: String = "",
    val startSection: Int = 1,
    val endSection: Int = 1,
    val startMinute: Int = 8 * 60,
    val endMinute: Int = 8 * 60 + 45,
    val colorIndex: Int = 0
) {
    /**
     * For example, sections 3 to 4 use the range form, while equal or reversed sections show only
     * the start section.
     */
    val sectionLabel: String get() = if (endSection > startSection) "第${startSection}到${endSection}节" else "第${startSection}节"
    val timeLabel: String get() = "${formatMinute(startMinute)}–${formatMinute(endMinute)}"
    /**
     * A reversed span clamps to 0, e.g. start 600 and end 590 gives 0.
     */
    val durationMinutes: Int get() = (endMinute - startMinute).coerceAtLeast(0)
}
