/*
 * Holds criteria for narrowing a social feed; every property has a default, so callers can set
 * only the ones they need.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class SocialFeedFilter(
    val types: Set<SocialEventType> = emptySet(),
    val onlyUnread: Boolean = false,
    val minPriority: Int = 0,
    val since: LocalDateTime? = null,
    val keyword: String = ""
)
