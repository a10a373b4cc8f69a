package com.cyrovio.schedule.core.data.study

import java.time.LocalDate

/**
 * 一个学习目标。
 *
 * @property targetValue 目标量；已学数量达到它，目标即达成。
 * @property currentValue 已学数量。允许超过目标量。
 * @property unit 单位，例如「个知识点」。
 * @property dueDate 目标截止日。
 * @property milestones 沿途的里程碑。可以为空。
 * @property rewardPoints 达成时的奖励分。
 * @property active 目标是否启用。
 * @property colorIndex 配色方案槽位。
 * @property progressDays 录入过进度的日期。
 */
data class StudyGoal(
    val id: String,
    val title: String,
    val category: GoalCategory = GoalCategory.CUSTOM,
    val targetValue: Double = 10.0,
    val currentValue: Double = 0.0,
    val unit: String = category.defaultUnit,
    val startDate: LocalDate,
    val dueDate: LocalDate,
    val milestones: List<StudyMilestone> = emptyList(),
    val rewardPoints: Int = 50,
    val active: Boolean = true,
    val note: String = "",
    val colorIndex: Int = 0,
    val progressDays: Set<LocalDate> = emptySet(),
) {
    /** 已学 / 目标，夹到 0 ~ 1。目标量不为正视作 0，避免除零。 */
    fun progress(): Float {
        // A zero or negative target gives 0 here instead of dividing; isCompleted and
        // isOverAchieved are also false in that case.
        if (targetValue <= 0.0) return 0f
        // The clamp shows any overshoot as full, so 15 of 10 gives 1.0, and a negative
        // currentValue gives 0.
        return (currentValue / targetValue).coerceIn(0.0, 1.0).toFloat()
    }

    /** 是否超额完成：已学超过目标量 */
    val isOverAchieved: Boolean get() = targetValue > 0.0 && currentValue > targetValue

    /** 是否已达成 */
    val isCompleted: Boolean get() = targetValue > 0.0 && currentValue >= targetValue

    /** 还差多少才达成；已达成为 0 */
    fun remaining(): Double = (targetValue - currentValue).coerceAtLeast(0.0)

    /** 已达成的里程碑数 */
    fun achievedMilestones(): Int = milestones.count { it.achieved(currentValue) }
}
