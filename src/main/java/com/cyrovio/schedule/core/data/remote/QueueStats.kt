package com.cyrovio.schedule.core.data.remote

/** [OfflineQueue.stats] 的计数摘要。 */
data class QueueStats(
    val total: Int,
    val pending: Int,
    val failed: Int,
    val dead: Int,
    val done: Int,
    val cancelled: Int,
)
