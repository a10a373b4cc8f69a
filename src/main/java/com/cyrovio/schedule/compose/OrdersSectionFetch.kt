/*
 * Fetches the order list for whatever type orderType holds at call time, reading its value once.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun ordersSectionFetch(api: LifeServiceApi, orderType: MutableState<String>): LifeServiceApi.OrderListResult =
        api.fetchOrderList(orderType.value)
