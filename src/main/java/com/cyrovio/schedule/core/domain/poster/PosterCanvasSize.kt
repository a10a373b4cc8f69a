package com.cyrovio.schedule.core.domain.poster

/** 解析后的画布：像素尺寸、DPI 与来源预设。 */
data class PosterCanvasSize(
    val widthPx: Int,
    val heightPx: Int,
    val dpi: Int,
    val preset: PosterSizePreset,
) {
    val physicalWidthMm: Float get() = widthPx / dpi.coerceAtLeast(1).toFloat() * 25.4f
    val physicalHeightMm: Float get() = heightPx / dpi.coerceAtLeast(1).toFloat() * 25.4f
}
