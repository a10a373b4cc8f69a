/*
 * Represents one topic-board post with its counters, flags and moderation state; lastActivityAt
 * defaults to createdAt. excerpt builds a whitespace-collapsed preview, and hotScore ranks posts
 * by weighted engagement decayed by hours since last activity, with fixed boosts added afterward.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.min

/**
 * 话题版块下的一条 UGC 帖子。
 */
data class BoardPost(
    val id: String,
    val topicId: String,
    val authorId: String,
    val authorName: String,
    val anonymous: Boolean,
    val title: String,
    val body: String,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime? = null,
    val tags: List<String> = emptyList(),
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val favorite: Boolean = false,
    val commentCount: Int = 0,
    val viewCount: Int = 0,
    val pinned: Boolean = false,       // 置顶
    val essence: Boolean = false,      // 加精
    val status: PostStatus = PostStatus.PUBLISHED,
    val visibility: PostVisibility = PostVisibility.PUBLIC,
    val images: Int = 0,
    val lastActivityAt: LocalDateTime = createdAt,
    val reports: List<BoardReport> = emptyList()
) {
    /** 摘要长度，最多 120 个字符 */
    val excerptLength: Int get() = min(body.length, 120)

    fun excerpt(limit: Int = 80): String {
        // Collapses every whitespace run, including newlines, into one space so line breaks don't
        // use up the limit.
        val compact = body.replace(Regex("\\s+"), " ").trim()
        // For "hello world" with limit 5 this yields "hello…", one character over the limit; a
        // negative limit makes take throw.
        return if (compact.length <= limit) compact else compact.take(limit).trimEnd() + "…"
    }

    /**
     * 热度分：点赞 + 评论 + 阅读
     *   - hot = (likes * 2 + comments * 3 + views / 20) 乘以时间衰减
     *   - 时间衰减：1/(1 + age/48)，age 为距最后活跃的小时数
     *   - 置顶/加精分别 +60 / +25
     */
    fun hotScore(now: LocalDateTime): Double {
        // Partial hours are truncated, and a future lastActivityAt counts as age 0 rather than
        // boosting past full weight.
        val age = ChronoUnit.HOURS.between(lastActivityAt, now).coerceAtLeast(0)
        val decay = 1.0 / (1.0 + age / 48.0)
        // For example, 10 likes, 4 comments and 200 views give 42, which becomes 21 at 48 hours
        // old.
        val engine = likes * 2.0 + commentCount * 3.0 + (viewCount / 20.0)
        val base = engine * decay
        // Boosts are added after decay, so they never fade with age.
        val stickyBoost = if (pinned) 60.0 else 0.0
        val essenceBoost = if (essence) 25.0 else 0.0
        return base + stickyBoost + essenceBoost
    }
}
