/*
 * Holds one forecast run's week counts, minute totals, GPA projection, per-week points, course
 * forecasts, peak weeks and fail risks, with getters that derive counts and the remaining-weeks
 * text.
 */
package com.cyrovio.schedule.core.domain.report

/** 一次完整的学习预测结果。 */
data class StudyForecast(
    /** 当前周。 */
    val currentWeek: Int,
    val totalWeeks: Int,
    val remainingWeeks: Int,
    /** 已用于预测的周数。 */
    val observedWeeks: Int,
    val averageWeeklyMinutes: Int,
    /** 预计累计投入（分钟）。 */
    val projectedTotalMinutes: Int,
    val actualTotalMinutes: Int,
    /** 预计的四分制 GPA。 */
    val projectedGpa4: Double?,
    val targetGpa4: Double?,
    /** 预计 GPA 与目标 GPA 的差距。 */
    val gpaGap: Double?,
    val points: List<ForecastPoint>,
    val courses: List<CourseForecast>,
    /** 负荷高峰周（周号）。 */
    val loadPeaks: List<Int>,
    val failRisks: List<FailRiskItem>,
    /** 是否有数据可用于预测。 */
    val hasData: Boolean
) {
    /**
     * Recomputed on each read, counting only failRisks entries whose level is HIGH.
     */
    val highRiskCount: Int
        get() = failRisks.count { it.level == RiskLevel.HIGH }
    /**
     * Reads courses rather than failRisks, so it can differ from highRiskCount.
     */
    val heavyCourseCount: Int
        get() = courses.count { it.risk == RiskLevel.HIGH }

    /** 一句话：再学几周。 */
    val weeksLeftText: String
        get() = if (remainingWeeks <= 0) "本周是最后一周" else "还剩 $remainingWeeks 周"
}
