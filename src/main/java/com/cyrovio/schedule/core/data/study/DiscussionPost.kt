package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

/** 讨论区的一层楼；[replyToId] 为空时是主楼或直接回复主题。 */
data class DiscussionPost(
    val id: String,
    val threadId: String,
    val author: String,
    val body: String,
    val createdAt: LocalDateTime,
    val replyToId: String? = null,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val pinned: Boolean = false,
    val edited: Boolean = false,
)
