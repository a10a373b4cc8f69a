package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.roundToInt

/**
 * 由 [DensityTier] 派生出来的具体布局系数。
 *
 * 使用约定：fixed dp 经 `DensityPolicy.space(base, profile)` 缩放。
 */
data class DensityProfile(
    val tier: DensityTier,
    /** 全局间距/尺寸缩放系数。 */
    val spacingScale: Float,
    /** 列表行最小高度（单行）。 */
    val rowMinHeightDp: Float,
    /** 列表行最小高度（两行）。 */
    val rowTwoLineHeightDp: Float,
    /** 最小触控目标（dp）。 */
    val touchTargetDp: Float,
    /** 图标尺寸(dp)。 */
    val iconSizeDp: Float,
    /** 页面内边距(dp)。 */
    val pagePaddingDp: Float,
    /** 组卡片内间距(dp)。 */
    val groupPaddingDp: Float,
    /** 组与组之间的垂直间距(dp)。 */
    val groupGapDp: Float,
    /** 一屏期望可见项数。 */
    val targetItemsPerScreen: Int,
) {
    /** 间距缩放系数（已 round 到 0.01 精度）。 */
    val effectiveSpacingScale: Float get() = (spacingScale * 100f).roundToInt() / 100f
}
