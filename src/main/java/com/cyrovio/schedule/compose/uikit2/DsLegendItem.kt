package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.graphics.Color

/** 图例项数据类：标签、颜色与可选的数值描述。 */
data class DsLegendItem(
    val label: String,
    val color: Color,
    val value: String? = null,
)
