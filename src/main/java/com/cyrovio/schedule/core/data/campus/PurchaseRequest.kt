package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

/**
 * 荐购：一本想要的书被送上荐购单。
 */
data class PurchaseRequest(
    val id: String,
    val title: String,
    val author: String,
    val isbn: String = "",
    val reason: String = "",
    val submittedAt: LocalDate,
    val state: PurchaseState = PurchaseState.SUBMITTED,
    val supporterCount: Int = 1,     // 同时想要它的人数
)
