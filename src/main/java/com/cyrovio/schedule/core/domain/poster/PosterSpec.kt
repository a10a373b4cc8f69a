/*
 * Builds poster boxes and the page layout spec that turns a size preset into pixel geometry.
 * resolve() produces the oriented canvas size, and contentBox() needs that canvas to scale margins
 * through unitFor(). Margins are scaled by the canvas short side, while safe-area insets are
 * subtracted as returned. normalized() only clamps band ratios and grid values; it does not touch
 * the margins or the safe area.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * Reorders the edges so that left ≤ right and top ≤ bottom. For example, (10, 0, 2, 5) becomes (2,
 * 0, 10, 5).
 */
fun PosterBox.normalizedBox(): PosterBox =
    PosterBox(
        left = minOf(left, right),
        top = minOf(top, bottom),
        right = maxOf(left, right),
        bottom = maxOf(top, bottom),
    )

/**
 * A negative width or height yields right < left or bottom < top; normalizedBox() straightens such
 * a box.
 */
fun posterBox(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
): PosterBox = PosterBox(x, y, x + width, y + height)

fun posterBox(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
): PosterBox = PosterBox(x, y, x + width, y + height)

/**
 * Clamps the value up to the minimum, then rounds an odd result up by one. So 7 gives 8, and 3
 * with a minimum of 4 gives 4; with an odd minimum such as 5, the value 2 gives 6.
 */
internal fun Int.toEvenAtLeast(minimum: Int): Int {
    val value = coerceAtLeast(minimum)
    return if (value % 2 == 0) value else value + 1
}

/**
 * 海报版面规格：尺寸预设与方向、外边距、安全区、各带高度比例与网格参数。
 */
data class PosterSpec(
    val preset: PosterSizePreset = PosterSizePreset.STORY,
    val orientation: PosterOrientation = PosterOrientation.PORTRAIT,
    val margin: PosterInsets = PosterInsets.all(48),
    val safeArea: PosterSafeArea = PosterSafeArea.None,
    val headerRatio: Float = 0.16f,
    val footerRatio: Float = 0.05f,
    val weekStripRatio: Float = 0.035f,
    val dayHeaderRatio: Float = 0.045f,
    val showTitleBlock: Boolean = true,
    val showWeekStrip: Boolean = true,
    val showTimeColumn: Boolean = true,
    val grid: PosterGridSpec = PosterGridSpec(),
) {
    /** 预设尺寸按方向摆正：竖版取高≥宽，横版取宽≥高，方形取短边。 */
    fun resolve(): PosterCanvasSize {
        val a = preset.widthPx
        val b = preset.heightPx
        // For STORY (1080×1920), LANDSCAPE gives 1920×1080 and SQUARE gives 1080×1080; the baseDpi
        // of the preset is kept in every case.
        val (w, h) = when (orientation) {
            PosterOrientation.PORTRAIT -> minOf(a, b) to maxOf(a, b)
            PosterOrientation.LANDSCAPE -> maxOf(a, b) to minOf(a, b)
            PosterOrientation.SQUARE -> minOf(a, b) to minOf(a, b)
        }
        return PosterCanvasSize(w, h, preset.baseDpi, preset)
    }

    /** 画布减去外边距与安全区（含圆角让位）后的内容区。 */
    fun contentBox(canvas: PosterCanvasSize): PosterBox {
        val unit = unitFor(canvas)
        // A 48px margin on A4 (short side 2480) uses unit ≈ 2.296, giving about 110px.
        val m = margin.scaled(unit)
        val s = safeArea.effectiveInsets()
        return PosterBox(
            m.left + s.left,
            m.top + s.top,
            canvas.widthPx - m.right - s.right,
            canvas.heightPx - m.bottom - s.bottom,
        )
    }

    /** 比例夹到合理区间，网格参数归一。 */
    fun normalized(): PosterSpec = copy(
        headerRatio = headerRatio.coerceIn(0f, 0.32f),
        footerRatio = footerRatio.coerceIn(0f, 0.14f),
        weekStripRatio = weekStripRatio.coerceIn(0f, 0.08f),
        dayHeaderRatio = dayHeaderRatio.coerceIn(0f, 0.12f),
        grid = grid.normalized(),
    )

    /** 换预设时方向随预设的天然画幅走。 */
    fun withPreset(preset: PosterSizePreset): PosterSpec = copy(
        preset = preset,
        orientation = when {
            // WIDE (1920×1080) and CLASSROOM become LANDSCAPE and SQUARE stays SQUARE; any
            // orientation chosen earlier is replaced.
            preset.widthPx > preset.heightPx -> PosterOrientation.LANDSCAPE
            preset.widthPx == preset.heightPx -> PosterOrientation.SQUARE
            else -> PosterOrientation.PORTRAIT
        },
    )

    fun withOrientation(orientation: PosterOrientation): PosterSpec = copy(orientation = orientation)

    companion object {
        val Default = PosterSpec()

        /** 像素常量的缩放单位：短边相对 1080px 设计基准。 */
        fun unitFor(size: PosterCanvasSize): Float = minOf(size.widthPx, size.heightPx) / 1080f
    }
}
