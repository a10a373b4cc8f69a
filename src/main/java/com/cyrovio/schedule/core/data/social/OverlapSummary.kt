/*
 * Immutable aggregate of overlap counts and minutes across peers; the best-day and best-window
 * labels are nullable.
 */
package com.cyrovio.schedule.core.data.social

data class OverlapSummary(
    val peerCount: Int,
    val sharedCourseCount: Int,
    val commonWindowCount: Int,
    val totalCommonMinutes: Int,
    val bestDayLabel: String?,
    val bestWindowLabel: String?,
    val averageCommonMinutes: Int,
)
