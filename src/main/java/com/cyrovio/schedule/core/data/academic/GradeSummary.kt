/*
 * Holds aggregated counts, credits and averages for a set of grades, and formats the averages as
 * display text through the shared trimNum helper.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.roundToInt

data class GradeSummary(
    val courseCount: Int,
    val totalCredits: Double,
    /** 已计入通过学分的学分总和。 */
    val earnedCredits: Double,
    val averageScore: Double?,
    /** 平均绩点。 */
    val averagePoint: Double,
    val passCount: Int,
    val failCount: Int,
    val pendingCount: Int
) {
    val hasScore: Boolean get() = averageScore != null
    /**
     * Shows a dash when no average score exists.
     */
    val averageScoreText: String get() = averageScore?.let { trimNum(it) } ?: "—"
    val averagePointText: String get() = trimNum(averagePoint)

    companion object {
        internal fun trimNum(v: Double): String {
            val r = (Math.round(v * 100.0)) / 100.0
            // The value is rounded to two places, and a whole result loses its decimal part: 3.999
            // becomes 4.0 and prints "4", while 3.456 prints "3.46".
            return if (kotlin.math.abs(r - r.roundToInt()) < 1e-6) r.roundToInt().toString() else r.toString()
        }
    }
}
