/*
 * Totals one month of card activity in cents.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.YearMonth

data class CardMonthlySummary(
    val month: YearMonth,
    val incomeCents: Long,
    val expenseCents: Long,
    val transactionCount: Int,
    val byCategory: Map<CardSpendCategory, Long>,
    val topMerchant: String?,
) {
    val netCents: Long get() = incomeCents - expenseCents
    /**
     * Integer division truncates, e.g. 3100 cents over 31 days gives 100.
     */
    val dailyAverageCents: Long get() = expenseCents / month.lengthOfMonth()
}
