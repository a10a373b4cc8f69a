/*
 * Holds per-course assignment counts and derives the completion rate.
 */
package com.cyrovio.schedule.core.data.study

data class AssignmentCourseStats(
    val courseName: String,
    val total: Int,
    val done: Int,
    val overdue: Int,
    val averageScore: Double?,
    val loadMinutes: Int,
) {
    /**
     * A total of zero gives 0 instead of dividing by zero; 3 done out of 4 gives 0.75.
     */
    val completionRate: Float = if (total == 0) 0f else done.toFloat() / total
}
