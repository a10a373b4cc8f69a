package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

/** 讨论主题；[posts] 的第一层是主楼，其余为回复。 */
data class DiscussionThread(
    val id: String,
    val title: String,
    val author: String,
    val createdAt: LocalDateTime,
    val courseName: String = "",
    val tags: List<String> = emptyList(),
    val posts: List<DiscussionPost> = emptyList(),
    val pinned: Boolean = false,
    val favorite: Boolean = false,
    val resolved: Boolean = false,
    val lastReadAt: LocalDateTime? = null,
) {
    /** 主楼：最早的一层。 */
    val mainPost: DiscussionPost? get() = posts.minByOrNull { it.createdAt }

    /** 最近的一层。 */
    val lastPost: DiscussionPost? get() = posts.maxByOrNull { it.createdAt }

    /** 回复数（不含主楼）。 */
    val replyCount: Int get() = (posts.size - 1).coerceAtLeast(0)

    /** 全部楼层的点赞数。 */
    val likeCount: Int get() = posts.sumOf { it.likes }
}
