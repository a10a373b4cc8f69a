package com.cyrovio.schedule.compose

/** 信息行：标签、值，以及可选的右侧值与类型 */
internal data class InfoRow(
    val label: String,
    val value: String = "",
    val rightValue: String? = null,
    val type: String? = null,
)
