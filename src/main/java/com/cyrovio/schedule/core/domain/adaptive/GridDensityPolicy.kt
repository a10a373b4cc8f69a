/*
 * Picks a default grid density from window width and font scale, unless the caller passes one
 * explicitly. Width sets the base tier first, and font scale can then tighten it.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 宽度档位 → 默认密度的纯函数表。
 *
 * 档位切分：
 * - 宽度 < 400dp：紧凑
 * - 宽度 < 840dp：舒适
 * - 宽度 ≥ 840dp：宽松
 */
object GridDensityPolicy {
    /** 紧凑档上限（不含）。 */
    const val CompactWidthDp = 400f

    /** 宽松档下限。 */
    const val SpaciousWidthDp = 840f

    /** 字体倍率达到此值时，宽松档降级为舒适档。 */
    const val DenseFontScale = 1.3f

    /** 字体倍率的强制收束点：达到即使用紧凑档。 */
    const val DenseFontScaleMax = 1.8f

    /**
     * 给定窗口规格与字号，返回推荐密度。
     * [requested] 非空时直接返回该档位。
     */
    fun forWindow(
        widthDp: Float,
        fontScale: Float = 1f,
        requested: GridDensity? = null,
    ): GridDensity {
        if (requested != null) return requested
        // sanitizeDimension is given 360 as its fallback value.
        val w = widthDp.sanitizeDimension(360f)
        val fs = fontScale.sanitizeFontScale()
        // For example, 399 gives Compact, 412 gives Comfortable and 840 gives Spacious, because
        // each tier's lower bound is inclusive.
        val base = when {
            w < CompactWidthDp -> GridDensity.Compact
            w < SpaciousWidthDp -> GridDensity.Comfortable
            else -> GridDensity.Spacious
        }
        // This check runs before the Spacious downgrade. At width 1280, scale 1.5 gives
        // Comfortable, while scale 2 gives Compact at any width.
        if (fs >= DenseFontScaleMax) return GridDensity.Compact
        if (fs >= DenseFontScale && base == GridDensity.Spacious) return GridDensity.Comfortable
        return base
    }

    fun gapFor(density: GridDensity): Float = density.gapDp
    fun paddingFor(density: GridDensity): Float = density.pagePaddingDp
}
