package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/** 一条评论/回复 */
data class BoardComment(
    val id: String,
    val postId: String,
    val parentId: String?,
    val authorId: String,
    val authorName: String,
    val anonymous: Boolean,
    val body: String,
    val createdAt: LocalDateTime,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val status: CommentStatus = CommentStatus.VISIBLE,
    /** 该评论自身的楼层号，默认为 1。 */
    val floor: Int = 1,
    /** （可选）被回复者名字。 */
    val replyToName: String? = null,
    /** 该评论收到的举报。 */
    val reports: List<BoardReport> = emptyList(),
)
