package com.cyrovio.schedule.compose

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The glass parameters in force; the app root provides the user's settings. */
val LocalGlassSpec = staticCompositionLocalOf { GlassSpec() }

/**
 * A glass surface's border fades with the surface: 0.68 of its alpha, so the default 0.62 surface
 * gets the 0.42 border the tokens use.
 */
fun deriveBorderAlpha(surfaceAlpha: Float): Float = (surfaceAlpha * 0.68f).coerceIn(0f, 1f)

/** glass 效果规格。 */
data class GlassSpec(
    val surfaceAlpha: Float = 0.62f,  // 表面白色叠加 alpha
    val borderAlpha: Float = deriveBorderAlpha(surfaceAlpha),  // 描边 alpha，默认由 surfaceAlpha 推导
    val blurRadius: Dp = 5.dp,        // drawBackdrop 背景模糊半径
    val highlightAlpha: Float = 0.08f,// 表面高光 alpha
    val innerShadow: Boolean = false, // 是否绘制内阴影
    val innerShadowAlpha: Float = 0.22f, // 内阴影 alpha
    val lensHeight: Dp = 10.dp,        // 透镜高度
    val lensAmount: Dp = 20.dp,       // 透镜形变量
) {
    /** 以表面不透明度构造，描边 alpha 默认由其推导，透镜参数取默认值。 */
    constructor(
        opacity: Float,
        borderAlpha: Float = deriveBorderAlpha(opacity),
        blur: Dp = 5.dp,
        highlightAlpha: Float = 0.08f,
        innerShadow: Boolean = false,
        innerShadowAlpha: Float = 0.22f,
    ) : this(
        surfaceAlpha = opacity,
        borderAlpha = borderAlpha,
        blurRadius = blur,
        highlightAlpha = highlightAlpha,
        innerShadow = innerShadow,
        innerShadowAlpha = innerShadowAlpha,
    )
}
