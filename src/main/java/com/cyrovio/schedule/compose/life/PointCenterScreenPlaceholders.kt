/*
 * Four empty-state lambdas, each a ColumnScope extension that renders LifeEmptyState with fixed
 * Chinese text: no point history at all, no records for the chosen direction, no exchange items,
 * and no tasks today.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val noPointsPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有积分记录", description = "完成每日签到或完成任务后，这里会列出每一笔积分变化。")
}

internal val noDirectionPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "没有该方向的记录", description = "切换到其它方向查看历史积分变化。")
}

internal val noExchangePlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "暂无可兑换项", description = "有新兑换项上架时会显示在这里。")
}

internal val noTaskPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "今天还没有任务", description = "任务会每日刷新，完成后可获得积分奖励。")
}
