/*
 * Empty-state content for sign-in history, each value a ColumnScope lambda that draws
 * LifeEmptyState with fixed Chinese title and description.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val noHistoryPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有签到记录", description = "完成一次晚寝签到后，这里会按月份归档你的打卡情况。")
}

/**
 * Its text is for a chosen month with no records, unlike the overall empty case above.
 */
internal val noMonthRecordPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "该月份没有记录", description = "切换到其它月份查看签到历史。")
}
