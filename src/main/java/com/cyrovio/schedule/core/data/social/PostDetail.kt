package com.cyrovio.schedule.core.data.social

/** 帖子详情（含评论树 + 相关推荐）。 */
data class PostDetail(
    val post: BoardPostCard,
    val comments: List<CommentTreeNode>,
    val related: List<BoardPostCard>,
    val totalComments: Int,
    val canReply: Boolean,
    val canModerate: Boolean,
)
