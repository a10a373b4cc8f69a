/*
 * Describes one timed entry whose bounds are minutes of the day.
 */
package com.cyrovio.schedule.core.domain.voice

/** 时间条目：起止时间（当日分钟数）+ 标题、副标题与强调类型。 */
data class BriefTimelineEntry(
    val startMinute: Int,
    val endMinute: Int,
    val title: String,
    val subtitle: String,
    val kind: BriefHighlightKind,
) {
    /**
     * Joins both formatted minutes with an en dash.
     */
    val timeLabel: String get() = "${formatMinute(startMinute)}–${formatMinute(endMinute)}"
}
