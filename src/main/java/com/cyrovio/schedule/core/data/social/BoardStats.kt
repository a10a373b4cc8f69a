/*
 * Summary counts for a board, plus an optional hot topic name.
 */
package com.cyrovio.schedule.core.data.social

/**
 * The essence count sits beside folded and pending moderation counts.
 */
data class BoardStats(
    val totalPosts: Int,
    val todayPosts: Int,
    val anonymousPosts: Int,
    val totalComments: Int,
    val totalLikes: Int,
    val folded: Int,
    val pending: Int,
    val hotTopic: String?,
    val essence: Int,
)
