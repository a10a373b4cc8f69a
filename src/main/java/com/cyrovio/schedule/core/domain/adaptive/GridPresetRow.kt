package com.cyrovio.schedule.core.domain.adaptive

/** 单个目录行：表达窗口宽度（dp）下三类业务卡片的预期列数与密度。 */
data class GridPresetRow(
    val widthLabel: String,
    val widthDp: Float,
    val courseColumns: Int,
    val galleryColumns: Int,
    val quickColumns: Int,
    val density: GridDensity,
)
