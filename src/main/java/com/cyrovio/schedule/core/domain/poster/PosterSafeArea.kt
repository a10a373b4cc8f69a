/*
 * Describes the poster's safe area as insets, a clip flag and a corner radius. effectiveInsets
 * adds a rounded-up corner allowance to every side, and scaled resizes the insets and the radius
 * together.
 */
package com.cyrovio.schedule.core.domain.poster

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 海报画布的安全区：四边留白、是否裁剪内容与圆角半径。
 */
data class PosterSafeArea(
    val insets: PosterInsets = PosterInsets.zero,
    /** 是否对内容做裁剪。 */
    val clipContent: Boolean = false,
    /** 圆角半径（px）。 */
    val cornerRadiusPx: Int = 0,
) {
    /**
     * clipContent alone does not make the area active.
     */
    val active: Boolean get() = !insets.isEmpty || cornerRadiusPx > 0

    /**
     * 按比例缩放留白与圆角半径，保留裁剪设置。
     */
    fun scaled(factor: Float): PosterSafeArea = copy(
        insets = insets.scaled(factor),
        cornerRadiusPx = (cornerRadiusPx * factor).roundToInt(),
    )

    /**
     * 圆角矩形的内容裁剪盒在最窄处要向内让出 `r·(1−1/√2)`（≈0.293r）。
     */
    fun cornerAllowancePx(): Int =
        if (cornerRadiusPx <= 0) 0 else ceil(cornerRadiusPx * 0.293f).toInt()

    /** 四边留白各加上圆角让位。 */
    fun effectiveInsets(): PosterInsets {
        // Example: a radius of 20 gives 20 × 0.293 = 5.86, which ceil raises to 6, so each side
        // grows by 6.
        val allowance = cornerAllowancePx()
        return PosterInsets(
            insets.top + allowance,
            insets.right + allowance,
            insets.bottom + allowance,
            insets.left + allowance,
        )
    }

    companion object {
        /**
         * Zero insets, no clipping and radius 0, so active is false.
         */
        val None = PosterSafeArea()
        /**
         * Clipping defaults to true here, unlike the constructor's default of false.
         */
        fun uniform(inset: Int, clip: Boolean = true) =
            PosterSafeArea(PosterInsets.all(inset), clip, cornerRadiusPx = 0)
    }
}
