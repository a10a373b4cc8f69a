package com.cyrovio.schedule.core.domain.adaptive

/**
 * 瀑布流插槽
 * @param column 起始列索引（从 0）
 * @param span 占用列数
 * @param xDp 区域内 x（含间距）
 * @param yDp 区域内 y（相对于 region 顶部）
 * @param widthDp 插槽总宽
 * @param heightDp 由 aspectRatio 决定的插槽高
 */
data class MasonryPlacement(
    val id: String,
    val column: Int,
    val span: Int,
    val xDp: Float,
    val yDp: Float,
    val widthDp: Float,
    val heightDp: Float,
) {
    /**
     * Bottom edge of the tile itself; the gap the planner leaves below it is not included.
     */
    val bottomDp: Float get() = yDp + heightDp
}
