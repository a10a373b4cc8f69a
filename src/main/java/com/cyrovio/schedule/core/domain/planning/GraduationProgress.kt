/*
 * Holds a graduation credit snapshot with totals, percentages, per-module progress, term loads and
 * remediation items. It also offers a module lookup and a Chinese summary whose content depends on
 * the configured flag.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * 毕业学分进度。
 */
data class GraduationProgress(
    val configured: Boolean,
    val message: String,
    val requiredCredits: Double,
    val earnedCredits: Double,
    val inProgressCredits: Double,
    val remainingCredits: Double,
    val pendingCredits: Double,
    val unplannedCredits: Double,
    val completionPercent: Double,
    val projectedCompletionPercent: Double,
    val rawCompletionPercent: Double,
    val modules: List<ModuleProgress>,
    val termLoads: List<TermLoad>,
    val remediations: List<RemediationItem>,
    val counts: CourseCounts
) {
    // Falls back to an empty progress entry when the module is not listed.
    fun module(module: PlanModule): ModuleProgress =
        modules.firstOrNull { it.module == module }
            ?: ModuleProgress(
                module,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                0,
                0,
                0
            )

    fun explain(): String {
        // When unconfigured, only the stored message is returned and all credit figures are
        // ignored.
        if (!configured) return message
        // The summary states earned over required credits with the completion percent, then
        // in-progress and remaining credits.
        val head = "已完成 ${formatCredits(earnedCredits)}/${formatCredits(requiredCredits)} 学分（${formatPercent(completionPercent)}%），" +
            "在读 ${formatCredits(inProgressCredits)} 学分，还需 ${formatCredits(remainingCredits)} 学分"
        // At most the first three remediations are named, so list order decides which appear.
        return if (remediations.isEmpty()) {
            "$head；没有待补项。"
        } else {
            "$head；最该补：${remediations.take(3).joinToString("；") { it.describe() }}"
        }
    }
}
