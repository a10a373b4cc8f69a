/*
 * Fetches transactions with the fixed arguments 1 and 50, passed straight through.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun transactionsSectionFetch(api: LifeServiceApi): List<LifeServiceApi.TransactionItem> =
        api.fetchTransactions(1, 50)
