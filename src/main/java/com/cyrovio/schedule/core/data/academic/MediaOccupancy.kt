/*
 * Records one occupancy of a media room, with defaults for device, weekday, sections and status,
 * and builds display text from these fields.
 */
package com.cyrovio.schedule.core.data.academic

/** 媒体室占用记录。 */
data class MediaOccupancy(
    val room: String,
    val device: String = "多媒体",
    val weekday: Int = 1,
    val startSection: Int = 1,
    val endSection: Int = 1,
    val holder: String = "",
    val status: String = "占用"
) {
    /**
     * With the default sections this reads "第1-1节".
     */
    val sectionText: String get() = "第${startSection}-${endSection}节"
    /** 由房间、设备、状态、星期与节次拼成的一行文本。 */
    val fullText: String get() = "$room $device $status ${com.cyrovio.schedule.core.data.academic.AcademicWeekday.label(weekday)} $sectionText"
}
