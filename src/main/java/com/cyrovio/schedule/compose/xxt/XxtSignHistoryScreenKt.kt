/*
 * Provides the sign-history screen's loading item and a card explaining that records without a
 * time cannot be grouped by month.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * XxtSignHistoryScreen 的私有辅助。
 */
private const val LOADING_SIGN_HISTORY = "正在获取签到历史…"

private val loadingSignHistory: @Composable LazyItemScope.() -> Unit = {
    XxtDetailLoading(LOADING_SIGN_HISTORY)
}

private val noTimeCard: @Composable ColumnScope.() -> Unit = {
    DsText("签到记录没有时间信息，无法按月归档。", style = DsType.helper)
}

/**
 * noTimeCard needs a ColumnScope receiver, which the XxtCard content block supplies here.
 */
private val signHistoryCard: @Composable LazyItemScope.() -> Unit = {
    XxtCard { noTimeCard() }
}
