/*
 * Immutable snapshot of social-feed counters, plus the nullable time of the oldest unread item.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class SocialFeedStats(
    val total: Int,
    val unread: Int,
    val mentions: Int,
    val joins: Int,
    val matches: Int,
    val oldestUnreadAt: LocalDateTime?,
    val groups: Int,
    val todayCount: Int,
    val highPriority: Int,
)
