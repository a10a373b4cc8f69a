/*
 * Bundles a buddy compatibility result: an overall score sits alongside per-aspect sub-scores,
 * shared course names, overlap hours, shared free minutes and readable reasons, with no check
 * tying them together.
 */
package com.cyrovio.schedule.core.data.social

data class BuddyCompatibility(
    val score: Int,
    val sharedCourses: List<String>,      // 共同课程名
    val styleScore: Int,                  // 学习风格契合度
    val scheduleScore: Int,               // 空闲时段契合度
    val goalScore: Int,                   // 学习目标契合
    val interestScore: Int,               // 兴趣标签契合
    val activeOverlapHours: Int,          // 活跃时段重叠
    val sharedFreeMinutes: Int,
    val reasons: List<String>,            // 人话解释
)
