/*
 * Holds one day's schedule counts and minute totals, with getters recomputed on each read.
 */
package com.cyrovio.schedule.core.domain.voice

/** 指标快照。 */
data class BriefMetrics(
    val courseCount: Int,
    val classMinutes: Int,
    val firstStartMinute: Int?,
    val lastEndMinute: Int?,
    val longestGapMinutes: Int,
    val gapCount: Int,
    val taskCount: Int,
    val dueTodayCount: Int,
    val overdueCount: Int,
    val examCount: Int
) {
    val hasCourses: Boolean get() = courseCount > 0
    /**
     * Either 360 class minutes or five courses is enough.
     */
    val isFullDay: Boolean get() = classMinutes >= 360 || courseCount >= 5
    /**
     * Integer division truncates: 200 minutes over 3 courses gives 66, and zero courses gives 0.
     */
    val averageCourseMinutes: Int
        get() = if (courseCount == 0) 0 else classMinutes / courseCount
}
