/*
 * Turns device and accessibility signals into a density tier and its layout numbers, and adds
 * stateless sizing helpers. resolve calls tierFor, which starts from screen width, lifts tablets
 * to at least Comfortable, then steps up by font scale through DensityTier.next. The resulting
 * tier goes to profile for a fixed table of dp values. The touch, spacing, line and column helpers
 * work independently of that path.
 */
package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.ceil
import kotlin.math.max

/**
 * 密度策略（纯函数，可单测）。
 *
 * 输入 → 输出：
 * - resolve(inputs): 综合屏宽、字号、平板给出最终密度。
 * - profile(tier): 由 tier 派生一组具体 dp/系数。
 * - hitArea(...): 给定视觉尺寸，返回补偿后的触控面积。
 * - lineCount(...): 给定文本/宽度/字号，返回文本期望行数。
 */
object DensityPolicy {

    // 字号达到该阈值，提升三档
    const val ExtremeFontScale = 1.5f
    // 字号达到该阈值，提升一档
    const val LargeFontScale = 1.15f
    // 字号达到 1.3× 时分级提升（1.3→跳 2 档，1.5+→跳 3 档）
    const val HugeFontScale = 1.3f

    /**
     * Width bands use strict less-than, so exactly 360 dp is Standard, 600 is Comfortable and 840
     * is Spacious.
     */
    const val CompactWidthDp = 360f
    const val MediumWidthDp = 600f
    const val ExpandedWidthDp = 840f

    // 触控目标最大补偿 padding（单侧，防止无限放大）
    const val MaxHitPaddingDp = 16f

    // 默认最小触控目标
    const val MinTouchTargetDp = 48f

    /**
     * All four tiers share a 48 dp touch target. Each tier up raises spacing, row heights, icons
     * and padding, while targetItemsPerScreen falls from 9 to 6.
     */
    fun profile(tier: DensityTier): DensityProfile = when (tier) {
        DensityTier.Compact -> DensityProfile(
            tier = tier,
            spacingScale = 0.88f,
            rowMinHeightDp = 52f,
            rowTwoLineHeightDp = 62f,
            touchTargetDp = 48f,
            iconSizeDp = 36f,
            pagePaddingDp = 16f,
            groupPaddingDp = 14f,
            groupGapDp = 10f,
            targetItemsPerScreen = 9,
        )

        DensityTier.Standard -> DensityProfile(
            tier = tier,
            spacingScale = 1f,
            rowMinHeightDp = 58f,
            rowTwoLineHeightDp = 70f,
            touchTargetDp = 48f,
            iconSizeDp = 42f,
            pagePaddingDp = 20f,
            groupPaddingDp = 20f,
            groupGapDp = 14f,
            targetItemsPerScreen = 8,
        )

        DensityTier.Comfortable -> DensityProfile(
            tier = tier,
            spacingScale = 1.12f,
            rowMinHeightDp = 64f,
            rowTwoLineHeightDp = 78f,
            touchTargetDp = 48f,
            iconSizeDp = 46f,
            pagePaddingDp = 24f,
            groupPaddingDp = 22f,
            groupGapDp = 16f,
            targetItemsPerScreen = 7,
        )

        DensityTier.Spacious -> DensityProfile(
            tier = tier,
            spacingScale = 1.25f,
            rowMinHeightDp = 70f,
            rowTwoLineHeightDp = 86f,
            touchTargetDp = 48f,
            iconSizeDp = 50f,
            pagePaddingDp = 28f,
            groupPaddingDp = 24f,
            groupGapDp = 20f,
            targetItemsPerScreen = 6,
        )
    }

    fun tierFor(inputs: DensityInputs): DensityTier {
        // 1. 基础分级：仅由屏宽决定
        var tier = when {
            // A zero or negative width falls back to Standard instead of the narrowest band.
            inputs.widthDp <= 0f -> DensityTier.Standard
            inputs.widthDp < CompactWidthDp -> DensityTier.Compact
            inputs.widthDp < MediumWidthDp -> DensityTier.Standard
            inputs.widthDp < ExpandedWidthDp -> DensityTier.Comfortable
            else -> DensityTier.Spacious
        }

        // 2. 平板抬档：平板起步至少 Comfortable
        if (inputs.isTablet && tier.rank < DensityTier.Comfortable.rank) {
            // This only raises the tier: a tablet already at Comfortable or Spacious by width
            // keeps its tier.
            tier = DensityTier.Comfortable
        }

        // 3. 字号抬档：字号越大档位越宽松
        val fs = inputs.fontScale.coerceIn(0.85f, 2.0f)
        // Thresholds are checked from the largest down, so 1.4 gives 2 steps, 1.2 gives 1 and 1.1
        // gives 0. The clamp never changes the step, since 1.5 and above already gives 3.
        val step = when {
            fs >= ExtremeFontScale -> 3
            fs >= HugeFontScale -> 2
            fs >= LargeFontScale -> 1
            else -> 0
        }
        // next() stops at Spacious, so extra steps saturate. A 400 dp phone at scale 1.3 goes from
        // Standard to Comfortable to Spacious.
        repeat(step) { tier = tier.next() }

        return tier
    }

    /** 主入口：从用户/设备信号解析最终密度 tier + profile。 */
    fun resolve(inputs: DensityInputs): DensityProfile {
        val tier = tierFor(inputs)
        return profile(tier)
    }

    /**
     * 触控目标自适应：
     * 输入视觉尺寸，返回最终触控尺寸。
     * 当视觉小于 minTarget 时，启用补偿 padding（单侧最大 [MaxHitPaddingDp]），并由调用方决定是否同时放大视觉。
     */
    fun hitArea(
        visualWidthDp: Float,
        visualHeightDp: Float,
        minTargetDp: Float = MinTouchTargetDp,
    ): HitArea {
        val vw = visualWidthDp.coerceAtLeast(0f)
        val vh = visualHeightDp.coerceAtLeast(0f)
        val min = minTargetDp.coerceAtLeast(1f)
        // Each side gets half the shortfall, capped at MaxHitPaddingDp. A 24 dp icon with a 48 dp
        // target gets 12 per side. A 10 dp icon's 19 is cut to 16, so 10 + 2 × 16 = 42 dp still
        // falls short of 48.
        val padX = ((min - vw) / 2f).coerceAtLeast(0f).coerceAtMost(MaxHitPaddingDp)
        val padY = ((min - vh) / 2f).coerceAtLeast(0f).coerceAtMost(MaxHitPaddingDp)
        return HitArea(vw, vh, padX, padY, padX, padY, min)
    }

    /** 正方形视觉元素的触控面积。 */
    fun hitAreaForSquare(visualSizeDp: Float, minTargetDp: Float = MinTouchTargetDp): HitArea =
        hitArea(visualSizeDp, visualSizeDp, minTargetDp)

    /** 决策：补偿后仍不足 minTarget 时，需要把视觉也放大。 */
    fun shouldEnlargeVisual(hit: HitArea): Boolean =
        hit.totalWidthDp < hit.minTargetDp || hit.totalHeightDp < hit.minTargetDp

    /** 间距 × profile.spacingScale（统一施加缩放）。 */
    fun space(baseDp: Float, profile: DensityProfile): Float = baseDp * profile.effectiveSpacingScale

    /**
     * 估算文本在给定宽度下需要的行数。
     */
    fun lineCount(text: String, widthDp: Float, fontSizeSp: Float, fontScale: Float = 1f): Int {
        // Empty text counts as one line and returns before ScriptMetrics is called. A non-positive
        // width also returns 1 rather than dividing by zero.
        if (text.isEmpty()) return 1
        val measured = ScriptMetrics.measureDp(text, fontSizeSp, fontScale)
        val safeWidth = widthDp.coerceAtLeast(0f)
        if (safeWidth <= 0f) return 1
        // Rounds the measured width over the available width up to whole lines. For example, 250
        // dp of text in 100 dp gives 3 lines.
        return max(1, ceil(measured / safeWidth).toInt())
    }

    /** 文字是否会换行。 */
    fun needsTwoLines(text: String, widthDp: Float, fontSizeSp: Float, fontScale: Float = 1f): Boolean =
        lineCount(text, widthDp, fontSizeSp, fontScale) > 1

    /** 给 UI 显示用的密度文字描述。 */
    fun describe(tier: DensityTier): String = when (tier) {
        DensityTier.Compact -> "紧凑"
        DensityTier.Standard -> "标准"
        DensityTier.Comfortable -> "宽松"
        DensityTier.Spacious -> "超宽松"
    }

    /** 列数策略：在不超过 maxColumns 的前提下，返回宽度能放下的最多列数。 */
    fun columnCount(widthDp: Float, minColumnWidthDp: Float, maxColumns: Int = 6, gutterDp: Float = 12f): Int {
        if (widthDp <= 0f || minColumnWidthDp <= 0f) return 1
        var cols = 1
        while (cols < maxColumns) {
            val candidate = cols + 1
            // Each candidate column adds one column width and one more gutter. At 360 dp with 100
            // dp columns and 12 dp gutters, 3 columns need 324 and 4 need 436, so the result is 3.
            val needed = candidate * minColumnWidthDp + (cols * gutterDp)
            if (needed <= widthDp) cols = candidate else break
        }
        return cols
    }

}
