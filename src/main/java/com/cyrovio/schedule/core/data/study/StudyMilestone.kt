/*
 * Milestone record; achieved is inclusive, so value 5.0 meets target 5.0.
 */
package com.cyrovio.schedule.core.data.study

/** 单个目标里程碑 */
data class StudyMilestone(
    val id: String,
    val title: String,
    val targetValue: Double,
    val rewardPoints: Int = 10,
) {
    fun achieved(currentValue: Double): Boolean = currentValue >= targetValue
}
