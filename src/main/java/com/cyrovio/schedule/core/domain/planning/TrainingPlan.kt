/*
 * Holds per-module credit requirements and a pass score; totals are recomputed on each access, not
 * stored.
 */
package com.cyrovio.schedule.core.domain.planning

/** 培养方案：各模块的要求学分 + 过线分。 */
data class TrainingPlan(
    val requirements: List<ModuleRequirement> = emptyList(),
    val passScore: Int = 60,
    val name: String = "",
) {
    /**
     * Adds every entry for the module, so duplicates sum; NaN, infinite or non-positive credits
     * count as 0, e.g. 4.0 and -2.0 give 4.0.
     */
    fun requiredFor(module: PlanModule): Double =
        requirements.filter { it.module == module }.sumOf { it.requiredCredits.takeIf { v -> v.isFinite() && v > 0 } ?: 0.0 }

    val requiredTotal: Double
        get() = PlanModule.entries.sumOf { requiredFor(it) }

    /** 要求学分总和大于 0 时视为已配置。 */
    val configured: Boolean
        get() = requiredTotal > 0

    val positiveRequirementCount: Int
        get() = requirements.count { it.requiredCredits > 0 }
}
