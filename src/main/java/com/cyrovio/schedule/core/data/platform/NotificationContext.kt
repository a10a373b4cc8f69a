/*
 * Holds the state that a notification decision sees, and counts the deliveries in the hour before
 * a given instant.
 */
package com.cyrovio.schedule.core.data.platform

import java.time.Instant

/**
 * 决策时刻的环境快照。
 */
data class NotificationContext(
    /** 决策时刻。 */
    val now: Instant,
    /** 已发送的通知记录。 */
    val history: List<NotificationHistoryEntry> = emptyList(),
    /** 勿扰模式是否开启。 */
    val dndEnabled: Boolean = false,
    /** 被屏蔽的通道级别。 */
    val blockedTiers: Set<NotificationChannelTier> = emptySet(),
) {
    /** 过去一小时内投递过的次数，用于节奏控制。 */
    fun deliveredInLastHour(now: Instant = this.now): Int {
        val cutoff = now.minusSeconds(3600)
        // Both ends are inclusive: entries exactly 3600 s old or exactly at now are counted, and
        // later ones are not.
        return history.count { it.deliveredAt >= cutoff && it.deliveredAt <= now }
    }
}
