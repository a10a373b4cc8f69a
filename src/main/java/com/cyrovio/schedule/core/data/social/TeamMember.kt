package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/** 组队中的一名成员。 */
data class TeamMember(
    val userId: String,
    val name: String,
    val joinedAt: LocalDateTime,
    val role: TeamRole = TeamRole.MEMBER,
    val note: String = "",
    val anonymous: Boolean = false,
)
