/*
 * Carries one scheduling decision: what to do, when, on which tier and priority, how to escalate,
 * and the count and body of merged notifications.
 */
package com.cyrovio.schedule.core.data.platform

import java.time.Instant

/**
 * 调度决策结果。包含是否投递、投递到哪个渠道层级、升级策略以及理由。
 */
data class NotificationDecision(
    val action: NotificationAction,
    val deliverAt: Instant,
    val tier: NotificationChannelTier,
    val priority: NotificationPriority,
    val escalation: NotificationEscalation,
    val vibrate: Boolean,
    val groupKey: String?,
    val reason: String,
    val mergedCount: Int = 0,
    val mergedBody: String? = null,
) {
    /**
     * True only for DELIVER and MERGE.
     */
    val willNotify: Boolean get() = action == NotificationAction.DELIVER || action == NotificationAction.MERGE
}
