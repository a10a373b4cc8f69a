/*
 * Empty-state lambdas rendering LifeEmptyState inside a ColumnScope, one for no saved measurements
 * and one for missing standard data.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val noMeasurementPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有体测记录", description = "录入一次体测成绩后，这里会保存历次数据并绘制趋势曲线。")
}

/**
 * Its text promises per-item comparison against pass and excellent lines once a standard table is
 * connected.
 */
internal val noStandardPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有标准数据", description = "接入标准表后，这里会逐项对照合格线与优秀线。")
}
