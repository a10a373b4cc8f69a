/*
 * Buckets a width-to-height ratio into five bands; fromSize compares against AdaptiveBreakpoints
 * thresholds rather than the enum's own min and max fields, and the grouping flags let callers
 * treat Tall with Portrait, or Landscape with Wide, alike.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * Canonical width-to-height buckets.
 */
enum class AspectRatioBand(
    val minRatio: Float,
    val maxRatio: Float,
    val label: String,
    val description: String
) {
    /**
     * Ranges read as min inclusive, max exclusive, matching the strict less-than checks in
     * fromSize.
     */
    Tall(0f, 0.75f, "窄长", "单手手机、封面屏"),
    Portrait(0.75f, 1.0f, "竖屏", "常规手机竖屏"),
    Balanced(1.0f, 1.2f, "近方", "折叠屏展开、方形窗口"),
    Landscape(1.2f, 1.8f, "横屏", "平板横屏、横置手机"),
    Wide(1.8f, Float.POSITIVE_INFINITY, "超宽", "桌面窗口、分屏横向");

    val isPortraitLike: Boolean get() = this == Tall || this == Portrait
    val isLandscapeLike: Boolean get() = this == Landscape || this == Wide
    val isSquareLike: Boolean get() = this == Balanced

    companion object {
        /**
         * Classifies from dimensions instead of orientation.  Invalid sizes
         * fall back to the conservative portrait fallback dimensions.
         */
        fun fromSize(
            widthDp: Float,
            heightDp: Float
        ): AspectRatioBand {
            val ratio = widthDp.sanitizeDimension(fallback = AdaptiveBreakpoints.FallbackWidthDp) /
                heightDp.sanitizeDimension(fallback = AdaptiveBreakpoints.FallbackHeightDp)
            // Example: 412 x 915 gives 0.45, Tall; 1280 x 800 gives 1.6, Landscape; exactly 1.8
            // falls to Wide.
            return when {
                ratio < AdaptiveBreakpoints.TallAspect -> Tall
                ratio < AdaptiveBreakpoints.PortraitAspect -> Portrait
                ratio < AdaptiveBreakpoints.BalancedAspect -> Balanced
                ratio < AdaptiveBreakpoints.LandscapeAspect -> Landscape
                else -> Wide
            }
        }
    }
}
