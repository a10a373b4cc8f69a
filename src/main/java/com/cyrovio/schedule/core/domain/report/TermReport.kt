package com.cyrovio.schedule.core.domain.report

/**
 * 「学期复盘」的完整结果聚合。
 */
data class TermReport(
    /** 窗口人读标签 */
    val termLabel: String,
    val totalMinutes: Int,
    val totalSessions: Int,
    val classDays: Int,
    val freeDays: Int,
    val totalDays: Int,
    val weeklyAverageMinutes: Int,
    val busiestDayText: String,
    val grade: GradeDistribution,
    val structure: StudyStructure,
    val targets: List<TargetGap>,
    val highlights: List<String>,
    val moduleRows: List<TermModuleRow>,
    val attendanceRateText: String,
    val hasData: Boolean,
) {
    /** 未达成的目标数 */
    val missedTargetCount: Int
        get() = targets.count { !it.met }

    /** 已达成的目标数 */
    val metTargetCount: Int
        get() = targets.count { it.met }
}
