/*
 * Carries one module's credit totals, course counts and percentages as computed elsewhere, and
 * renders them as a single readable summary line via describe.
 */
package com.cyrovio.schedule.core.domain.planning

/** 一个模块的学分进度结果。 */
data class ModuleProgress(
    val module: PlanModule,
    val requiredCredits: Double,
    val earnedCredits: Double,
    val inProgressCredits: Double,
    val failedCredits: Double,
    val remainingCredits: Double,
    val pendingCredits: Double,
    val surplusCredits: Double,
    val completionPercent: Double,
    val projectedPercent: Double,
    val configured: Boolean,
    val earnedCourses: Int,
    val inProgressCourses: Int,
    val failedCourses: Int,
) {
    fun describe(): String = buildString {
        append(module.label).append('：')
        // An unconfigured module has no requirement to compare against, so only earned credits are
        // printed.
        if (!configured) {
            append("未配置要求；已修 ").append(formatCredits(earnedCredits)).append(" 学分")
        } else {
            append("已修 ").append(formatCredits(earnedCredits)).append('/').append(formatCredits(requiredCredits))
            append(" 学分（").append(formatPercent(completionPercent)).append("%），在读 ")
            append(formatCredits(inProgressCredits)).append("，还差 ").append(formatCredits(remainingCredits))
            // The surplus clause appears only when surplusCredits is above zero; zero or negative
            // values add nothing.
            if (surplusCredits > 0) append("，超出 ").append(formatCredits(surplusCredits)).append(" 学分")
        }
    }
}
