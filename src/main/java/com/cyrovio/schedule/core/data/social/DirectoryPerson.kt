package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/**
 * 同学目录模型。
 */

data class DirectoryPerson(
    val id: String,
    val name: String,
    val studentId: String = "",
    val className: String = "",
    val major: String = "",
    val grade: Int = 0,
    val dorm: String = "",
    val bio: String = "",
    val courses: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val contacts: List<ContactHandle> = emptyList(),
    val privacy: PrivacySettings = PrivacySettings(),
    val mutual: Boolean = false,
    val mutualFriends: Int = 0,
    val anonymousProfile: Boolean = false,
    val lastActiveAt: LocalDateTime? = null,
    val responseRate: Int = 80,
)
