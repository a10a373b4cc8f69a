package com.cyrovio.schedule.compose.uikit2

/**
 * 选择列表的选项模型
 *
 * ## 字段说明
 * - value：稳定业务标识
 * - label：展示文案
 * - desc：可选辅助说明
 */
data class DsSelectOption(
    val value: String,
    val label: String,
    val desc: String? = null,
)
