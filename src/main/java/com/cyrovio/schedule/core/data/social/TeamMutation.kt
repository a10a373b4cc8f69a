package com.cyrovio.schedule.core.data.social

/** 写操作结果。 */
data class TeamMutation(
    val board: TeamUpBoard,
    val ok: Boolean,
    val message: String,
    val postId: String? = null,
    val requestId: String? = null,
)
