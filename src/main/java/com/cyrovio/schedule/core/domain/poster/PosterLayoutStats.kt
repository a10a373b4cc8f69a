/*
 * Records the counts from one layout run, and derives an empty flag, a conflict-free flag and a
 * density label from them.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 排版统计。
 */
data class PosterLayoutStats(
    val totalCourses: Int,
    val placed: Int,
    val omittedCourses: Int,
    val hiddenByWeek: Int,
    val hiddenWeekend: Int,
    val conflictBlocks: Int,
    val maxLanes: Int,
    val truncatedTitles: Int,
    val droppedDetails: Int,
    val totalSections: Int,
    val weeksCovered: Int,
    /** 填充百分比，衡量整体疏密。 */
    val fillPercent: Float,
    /** 实际采用的行高（像素）。 */
    val rowHeightPx: Float,
) {
    val empty: Boolean get() = placed == 0
    val conflictFree: Boolean get() = conflictBlocks == 0

    /** 粗略密度评级文案。 */
    val densityLabel: String get() = when {
        // The thresholds are tested from the top down, so 70 gives 紧凑, 50 gives 适中, exactly 35
        // gives 适中, and anything below 35 gives 疏朗.
        fillPercent >= 65f -> "紧凑"
        fillPercent >= 35f -> "适中"
        else -> "疏朗"
    }
}
