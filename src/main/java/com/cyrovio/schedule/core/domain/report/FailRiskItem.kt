package com.cyrovio.schedule.core.domain.report

/** 不及格风险项：一门课的预警。 */
data class FailRiskItem(
    val courseName: String,
    val credits: Double,
    val score: Double?,
    val attendanceRate: Double?,
    /** 综合风险等级。 */
    val level: RiskLevel,
    /** 人话原因。 */
    val reasons: List<String>,
    /** 针对性建议。 */
    val suggestion: String,
)
