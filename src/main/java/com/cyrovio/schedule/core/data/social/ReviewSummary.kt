package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/** Aggregated review figures for one course. */
data class ReviewSummary(
    val courseId: String,
    val courseName: String,
    val reviewCount: Int,
    val overall: Double,
    val recommendRate: Int,
    val dimensionAverages: Map<ReviewDimension, Double>,
    val distribution: Map<Int, Int>,
    val topTags: List<Pair<String, Int>>,
    val teachers: List<TeacherSummary>,
    val foldedCount: Int,
    val latestAt: LocalDateTime?,
) {
    val hasReviews: Boolean get() = reviewCount > 0

    /** “暂无” sentinel instead of a fake 0.0 rating for an empty review set. */
    val overallText: String get() = if (reviewCount == 0) "暂无" else String.format("%.1f", overall)

    /**
     * Equals !hasReviews only while reviewCount is non-negative, because a negative count makes
     * both false.
     */
    val empty: Boolean get() = reviewCount == 0
}
