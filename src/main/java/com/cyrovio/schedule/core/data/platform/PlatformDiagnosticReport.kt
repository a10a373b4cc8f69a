/*
 * Bundles one diagnostic run's environment probe, capability reports, permission requirements,
 * issues and health score. The counts and error flag are recomputed from the lists on every
 * access, and sortedIssues returns a new list, leaving issues unchanged.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 平台诊断总报告。
 *
 * @property environment 环境探测标量
 * @property capabilities 全部能力报告
 * @property permissions 权限需求列表
 * @property issues 诊断问题
 * @property healthScore 健康分
 */
data class PlatformDiagnosticReport(
    val environment: EnvironmentProbe,
    val capabilities: List<CapabilityReport>,
    val permissions: List<PermissionRequirement>,
    val issues: List<DiagnosticIssue>,
    val healthScore: Int,
) {
    /** 可用能力数量（快捷统计）。 */
    val availableCapabilityCount: Int get() = capabilities.count { it.status == CapabilityStatus.AVAILABLE }

    /** 被阻塞能力数量。 */
    val blockedCapabilityCount: Int get() = capabilities.count { it.status.blocked }

    /** 是否存在错误级问题。 */
    val hasError: Boolean get() = issues.any { it.severity == DiagnosticSeverity.ERROR }

    /** 按严重度排序（错误优先）的问题列表。 */
    fun sortedIssues(): List<DiagnosticIssue> = issues.sortedBy { severityRank(it.severity) }

    /**
     * Lower ranks sort first, and sortedBy is stable, so issues of equal severity keep their
     * order: WARNING a, ERROR b, WARNING c becomes b, a, c.
     */
    private fun severityRank(severity: DiagnosticSeverity): Int = when (severity) {
        DiagnosticSeverity.ERROR -> 0
        DiagnosticSeverity.WARNING -> 1
        DiagnosticSeverity.INFO -> 2
    }

}
