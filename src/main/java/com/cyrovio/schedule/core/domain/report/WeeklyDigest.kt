package com.cyrovio.schedule.core.domain.report

/**
 * 周报摘要（纯领域模型，无 Android 依赖）。
 *
 * @property week 周报对应周次
 * @property rangeStart 周区间起点
 * @property rangeEnd 周区间终点
 * @property headline 一句话周度总评
 * @property metrics 核心指标行
 * @property alerts 本周预警
 * @property actions 动作建议（首项为首要建议）
 * @property courseShares 各课程负载占比
 * @property comparedWithPrevious 是否有上周数据可对比
 * @property hasData 是否有可评估数据
 */
data class WeeklyDigest(
    val week: Int,
    val rangeStart: String,
    val rangeEnd: String,
    val headline: String,
    val metrics: List<DigestMetric>,
    val alerts: List<DigestAlert>,
    val actions: List<DigestAction>,
    val courseShares: List<DigestCourseShare>,
    val comparedWithPrevious: Boolean,
    val hasData: Boolean
) {
    /**
     * Counts are recomputed from alerts on each read, so they always match the list.
     */
    val criticalCount: Int get() = alerts.count { it.severity == DigestSeverity.CRITICAL }
    val warningCount: Int get() = alerts.count { it.severity == DigestSeverity.WARNING }
    /**
     * This is null when there are no actions; the first action is the primary suggestion.
     */
    val topAction: DigestAction? get() = actions.firstOrNull()
    /**
     * Empty courseShares gives 0 for both totals.
     */
    val totalMinutes: Int get() = courseShares.sumOf { it.minutes }
    val totalClassCount: Int get() = courseShares.sumOf { it.classCount }
}
