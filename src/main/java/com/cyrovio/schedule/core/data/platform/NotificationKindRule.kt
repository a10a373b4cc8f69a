/*
 * Stores one kind's notification settings as an immutable data class; tier and lead time default
 * from the kind, and normalized() returns a copy with minute fields clamped.
 */
package com.cyrovio.schedule.core.data.platform

data class NotificationKindRule(
    val kind: NotificationKind,
    val enabled: Boolean = true,
    val tier: NotificationChannelTier = kind.defaultTier,
    val priority: NotificationPriority = NotificationPriority.DEFAULT,
    val leadMinutes: Int = kind.defaultLeadMinutes,
    val cooldownMinutes: Int = 0,
    val escalation: NotificationEscalation = NotificationEscalation.SINGLE,
    val vibrate: Boolean = true,
    val groupKey: String? = null,
    val mergeWindowMinutes: Int = 0
) {
    /**
     * Lead time is clamped to 0..10080, one week, and cooldown and merge window to 0..1440; for
     * example leadMinutes -5 becomes 0.
     */
    fun normalized(): NotificationKindRule {
        return copy(
            leadMinutes = leadMinutes.coerceIn(0, 7 * 24 * 60),
            cooldownMinutes = cooldownMinutes.coerceIn(0, 24 * 60),
            mergeWindowMinutes = mergeWindowMinutes.coerceIn(0, 24 * 60)
        )
    }
}
