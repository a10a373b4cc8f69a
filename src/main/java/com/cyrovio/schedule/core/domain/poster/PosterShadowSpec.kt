package com.cyrovio.schedule.core.domain.poster

/**
 * 海报阴影参数。
 *
 * @param color   阴影颜色 ARGB。
 * @param offsetX 水平偏移（px）。
 * @param offsetY 垂直偏移（px）。
 * @param spread  扩散半径（px）。
 * @param layers  叠层数量。
 * @param cornerRadiusPx 阴影圆角（px）。
 */
data class PosterShadowSpec(
    val color: Int = 0x33000000,
    val offsetX: Float = 0f,
    val offsetY: Float = 8f,
    val spread: Float = 4f,
    val layers: Int = 4,
    val cornerRadiusPx: Float = 18f,
) {
    /** 无层或颜色透明度为 0 时不可见。 */
    val visible: Boolean
        get() = layers > 0 && PosterColors.alpha(color) > 0

    /**
     * Only pixel lengths scale; color and layers stay unchanged. For example, factor 2 turns
     * offsetY 8 into 16 and radius 18 into 36.
     */
    fun scaled(factor: Float): PosterShadowSpec = copy(
        offsetX = offsetX * factor,
        offsetY = offsetY * factor,
        spread = spread * factor,
        cornerRadiusPx = cornerRadiusPx * factor,
    )
}
