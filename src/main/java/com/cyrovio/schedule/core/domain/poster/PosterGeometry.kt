package com.cyrovio.schedule.core.domain.poster

/** 版式求解后的各区几何（画布像素）。 */
data class PosterGeometry(
    val size: PosterCanvasSize,
    val content: PosterBox,
    val header: PosterBox,
    val weekStrip: PosterBox,
    val dayHeader: PosterBox,
    val grid: PosterBox,
    val dayArea: PosterBox,
    val timeColumn: PosterBox,
    val footer: PosterBox,
    val dayColumnWidth: Float,
    val rowHeight: Float,
    val timeColumnWidth: Float,
    val unit: Float,
    val blockGap: Float,
) {
    val canvas: PosterCanvasSize get() = size

    /** 第 [index] 天的表头格。 */
    fun dayBox(index: Int): PosterBox = PosterBox(
        dayArea.left + dayColumnWidth * index,
        dayHeader.top,
        dayArea.left + dayColumnWidth * (index + 1),
        dayHeader.bottom,
    )
}
