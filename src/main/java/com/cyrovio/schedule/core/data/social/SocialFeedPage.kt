/*
 * Holds one page of feed groups, its paging position, overall group and event totals, and an
 * unread count.
 */
package com.cyrovio.schedule.core.data.social

data class SocialFeedPage(
    val groups: List<SocialFeedGroup>,
    val page: Int,
    val pageSize: Int,
    val totalGroups: Int,
    val totalEvents: Int,
    val hasMore: Boolean,
    val unreadCount: Int
)
