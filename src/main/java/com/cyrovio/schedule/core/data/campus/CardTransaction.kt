package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

/** 一笔校园卡交易。 */
data class CardTransaction(
    val id: String,
    val occurredAt: LocalDateTime,
    val amountCents: Long,
    val direction: CardDirection,
    val channel: CardChannel,
    val merchant: String,
    val category: CardSpendCategory,
    val balanceAfterCents: Long = 0L,
    val note: String = "",
    val refunded: Boolean = false,
)
