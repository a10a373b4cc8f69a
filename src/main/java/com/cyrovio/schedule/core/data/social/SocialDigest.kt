/*
 * A daily snapshot of grouped social feed items, with total, unread and mention counts.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDate

data class SocialDigest(
    val date: LocalDate,
    val groups: List<SocialFeedGroup>,
    val total: Int,
    val unread: Int,
    val mentions: Int,
)
