package com.cyrovio.schedule.compose.uikit2

import com.cyrovio.schedule.compose.uikit.DsRadius

/**
 * 悬浮底部弹层运行时尺寸参数
 *
 * ## 字段
 * - `detent`：高度档位
 * - `maxHeightDp`：弹层容器最大高度上限（dp）
 * - `cornerRadiusDp`：弹层圆角（dp），默认 DsRadius.sheet
 */
data class DsSheetMetrics(
    val detent: DsSheetDetent,
    val maxHeightDp: Float,
    val cornerRadiusDp: Float = DsRadius.sheet.value,
)
