package com.cyrovio.schedule.core.data.study

import kotlin.math.roundToInt

/**
 * 一场考试的备考就绪度。
 *
 * @param level 就绪度等级
 * @param label 就绪状态文案
 * @param daysLeft 距考试的天数
 * @param scopeCoverage 考察范围内任务的完成占比 0~1（权重 50）
 * @param itemCoverage 备考物品的准备占比 0~1（权重 20）
 * @param checklistCoverage 备考清单的完成占比 0~1（权重 30）
 */
data class ExamReadiness(
    val level: StudyPriority,
    val label: String,
    val daysLeft: Long,
    val scopeCoverage: Float,
    val itemCoverage: Float,
    val checklistCoverage: Float
) {
    /** 综合得分 0~1（两位小数）：范围 50% + 清单 30% + 物品 20%。 */
    val score: Float
        get() {
            // The weights sum to 1, so the result is scaled to 0–100 before rounding.
            val raw = (scopeCoverage * 0.5f + checklistCoverage * 0.3f + itemCoverage * 0.2f) * 100f
            // This rounds to two decimals: scope 0.8, checklist 0.5 and items 1.0 give 75, so
            // 0.75.
            return raw.roundToInt() / 100f
        }
}
