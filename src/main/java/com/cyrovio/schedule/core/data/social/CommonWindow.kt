/*
 * Holds one free slot shared by several timetables; two of its values are derived on each read
 * rather than stored.
 */
package com.cyrovio.schedule.core.data.social

/**
 * 多人课表的一个共同空闲窗口。
 */
data class CommonWindow(
    val weekday: Int,
    val startPeriod: Int,
    val endPeriod: Int,
    val periods: Int,
    val minutes: Int,
    val participants: List<String>,
    val peerIds: List<String>,
    val quality: WindowQuality,
    val score: Int,
    val timeLabel: String,
    val dayLabel: String,
) {
    val participantCount: Int get() = participants.size
    /**
     * For startPeriod 3 and endPeriod 5, this reads "第 3–5 节".
     */
    val spanLabel: String
        get() = "第 $startPeriod–$endPeriod 节"
}
