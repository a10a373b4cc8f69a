package com.cyrovio.schedule.core.data.social

/** 候选人过滤偏好。 */
data class BuddyPreference(
    val sameMajor: Boolean = false,
    val sameGrade: Boolean = false,
    val styles: Set<StudyStyle> = emptySet(),
    val minSharedCourses: Int = 1,
    val goals: Set<BuddyGoal> = emptySet(),
    val preferredPlace: String = "",      // 偏好学习地点
    val minFocusMinutes: Int = 0,         // 想要的最短单次专注时长
    val requireRecentDays: Int = 0,       // 想要对方最近 N 天有过自习
    val maxCandidates: Int = 5,
    val allowSameStyleOnly: Boolean = false,
)
