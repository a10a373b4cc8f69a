/*
 * Models one social notification and derives its merge key, navigation route and priority flags,
 * taking priority from its SocialEventType.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class SocialEvent(
    val id: String,
    val type: SocialEventType,
    val actorId: String,
    val actorName: String,
    val actorAnonymous: Boolean = false,
    val targetType: String,
    val targetId: String,
    val targetTitle: String,
    val preview: String = "",
    val createdAt: LocalDateTime,
    val read: Boolean = false,
    /** 聚合键；为空时使用 type+targetType+targetId */
    val aggregateKey: String? = null,
    val route: String = "",
    val payload: Map<String, String> = emptyMap(),
) {
    val priority: Int get() = type.priority
    /**
     * Without an explicit key, a LIKE on post p1 yields "LIKE:post:p1", so events of the same type
     * on the same target share a key.
     */
    val effectiveAggregateKey: String
        get() = aggregateKey ?: "${type.name}:$targetType:$targetId"
    val routeOrDefault: String
        get() = route.ifBlank {
            when (targetType) {
                "post" -> "social/board/$targetId"
                "team" -> "social/team/$targetId"
                "buddy" -> "social/buddy/$targetId"
                "classmate" -> "social/classmate/$targetId"
                "review" -> "social/review/$targetId"
                else -> "social/home"
            }
        }
    val isMention: Boolean get() = type == SocialEventType.MENTION
    val isHighPriority: Boolean get() = priority >= 2
}
