package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.graphics.Color

/**
 * 图表数据点。
 * @param label 数据点标签
 * @param value 数值
 * @param color 可选颜色
 */
data class DsChartPoint(val label: String, val value: Float, val color: Color? = null)
