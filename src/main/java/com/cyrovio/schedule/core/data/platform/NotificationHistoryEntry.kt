package com.cyrovio.schedule.core.data.platform

import java.time.Instant

/**
 * 投递历史条目。
 */
data class NotificationHistoryEntry(
    val kind: NotificationKind,
    val deliveredAt: Instant,
    val groupKey: String? = null,
    val title: String = "",
)
