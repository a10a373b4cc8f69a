package com.cyrovio.schedule.core.data.campus

/** 食堂分析结果。 */
data class DiningInsight(
    val hallId: String,
    val dishCount: Int,
    val avgPriceCents: Long,
    val cheapestCents: Long,
    val signatureDishes: List<String>,
    val shortestQueueWindowId: String?,
    val shortestQueueMinutes: Int,
)
