package com.cyrovio.schedule.core.domain.poster

/**
 * One logical type role for one section. `designPx` is defined at the 1080 px
 * design width; `sizePx()` scales it to the actual canvas.
 */
data class PosterTypeStyle(
    val designPx: Float,
    val weight: PosterWeight = PosterWeight.Regular,
    val family: PosterFontFamily = PosterFontFamily.Sans,
    val letterSpacingEm: Float = 0f,
    val lineHeight: Float = 1.18f,
    val uppercase: Boolean = false,
    val italic: Boolean = false,
) {
    /**
     * This check runs on every copy too, so a zero or negative factor makes scaled throw.
     */
    init {
        require(designPx > 0f) { "字号必须为正" }
    }

    /** Actual pixel size at the target canvas width, never below [minPx]. */
    fun sizePx(canvasWidth: Int, scale: Float = 1f, minPx: Float = 1f): Float =
        (designPx * (canvasWidth / 1080f) * scale).coerceAtLeast(minPx)

    fun withWeight(weight: PosterWeight): PosterTypeStyle = copy(weight = weight)

    fun withFamily(family: PosterFontFamily): PosterTypeStyle = copy(family = family)

    /**
     * This scales the design size: 40 × 1.25 = 50 design px, which sizePx renders as about 33.3 px
     * on a 720 px canvas.
     */
    fun scaled(factor: Float): PosterTypeStyle = copy(designPx = designPx * factor)

}
