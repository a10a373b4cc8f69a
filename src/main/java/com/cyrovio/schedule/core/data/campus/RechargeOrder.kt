/*
 * Holds one recharge order: amount in whole cents, channel, state, and a payment time that stays
 * null unless given.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class RechargeOrder(
    val id: String,
    val orderNo: String,
    val amountCents: Long,
    val channel: CardChannel,
    val state: RechargeState,
    val createdAt: LocalDateTime,
    val paidAt: LocalDateTime? = null,
    val note: String = "",
)
