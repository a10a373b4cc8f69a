package com.cyrovio.schedule.core.data.study

/** 讨论区概况。 */
data class DiscussionStats(
    val topics: Int,
    val posts: Int,
    val replies: Int,
    val likes: Int,
    val unread: Int,
    val resolved: Int,
)
