/*
 * Records one window's estimated wait and derives a crowding level from it.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class QueueSnapshot(
    val windowId: String,
    val waitMinutes: Int,      // 预计等待分钟
    val dinersAhead: Int,      // 前面大概几人
    val updatedAt: LocalDateTime,
) {
    val level: QueueLevel
        get() = when {
            // Checks run in order, so 5 minutes is SHORT and 6 is MEDIUM.
            waitMinutes <= 0 -> QueueLevel.NONE
            waitMinutes <= 5 -> QueueLevel.SHORT
            waitMinutes <= 15 -> QueueLevel.MEDIUM
            else -> QueueLevel.LONG
        }
}
