/*
 * Bundles a score histogram with total, average, median, pass and excellent figures and their
 * display texts; average and median may be null.
 */
package com.cyrovio.schedule.core.domain.report

/**
 * 成绩分布：分数段直方图 + 均分/中位数 + 及格率 + 优秀率。
 */
data class GradeDistribution(
    /** 分数段。 */
    val bands: List<GradeBand>,
    val total: Int,
    val averageScore: Double?,
    val medianScore: Double?,
    val passCount: Int,
    val passRate: Double,
    val passRateText: String,
    /** 优秀人数。 */
    val excellentCount: Int,
    val excellentRateText: String,
) {
    /**
     * Takes the first band in list order, or 0 when bands is empty, so it only means the top band
     * if bands come highest first.
     */
    val topBandCount: Int get() = bands.firstOrNull()?.count ?: 0
}
