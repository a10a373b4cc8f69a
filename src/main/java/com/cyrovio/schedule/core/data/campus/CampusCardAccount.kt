/*
 * Holds one campus card's money in cents; isLow looks only at available balance, while spendable
 * also counts subsidy and requires an ACTIVE state.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class CampusCardAccount(
    val cardNo: String,
    val holderName: String,
    /** 可用余额（分） */
    val balanceCents: Long,
    /** 补贴（分） */
    val subsidyCents: Long = 0,
    /** 冻结（分） */
    val pendingCents: Long = 0,
    val state: CardAccountState = CardAccountState.ACTIVE,
    val updatedAt: LocalDateTime? = null,
    val boundPhone: String = ""
) {
    fun isLow(thresholdCents: Long = 2000L): Boolean = balanceCents < thresholdCents

    val spendable: Boolean
        get() = state == CardAccountState.ACTIVE && (balanceCents + subsidyCents) > 0
}
