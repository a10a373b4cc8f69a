/*
 * Holds one feed entry that stands for a list of event ids sharing one event type and one target,
 * with actor tallies, the latest time, display text and a route.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class SocialFeedGroup(
    val key: String,
    val type: SocialEventType,
    val targetType: String,
    val targetId: String,
    val targetTitle: String,
    val actorLabels: List<String>,
    val actorCount: Int,
    val anonymousCount: Int,
    val eventIds: List<String>,
    val count: Int,
    val latestAt: LocalDateTime,
    val read: Boolean,
    val title: String,
    val preview: String,
    val route: String,
    val priority: Int,
    val mentions: Int
)
