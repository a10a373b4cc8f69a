/*
 * Holds one points ledger entry, where the sign of amount decides earning or spending.
 */
package com.cyrovio.schedule.compose.life

/**
 * 积分流水记录
 */
data class PointTransaction(
    val id: String,
    val title: String,
    val source: String,
    val amount: Int,
    val date: String,
    val balanceAfter: Int = 0
) {
    /**
     * A zero amount counts as EARN, and an amount of -5 gives SPEND.
     */
    val flow: PointFlow
        get() = if (amount >= 0) PointFlow.EARN else PointFlow.SPEND
}
