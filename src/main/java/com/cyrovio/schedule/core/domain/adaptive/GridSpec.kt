/*
 * Holds the final grid layout and derives per-span card sizes from it. widthForSpan clamps the
 * span to 1..columns and adds the gaps between spanned tiles, and heightForSpan and featuredSpan
 * both build on that width. Row counts treat a zero or negative estimate as one row.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * 算法产出的最终布局方案。
 */
data class GridSpec(
    val columns: Int,
    /** 可完整容纳的行数估算 */
    val rows: Int,
    val tileWidthDp: Float,
    val tileHeightDp: Float,
    val gapDp: Float,
    val paddingDp: Float,
    /** 实际用于摆放卡片的内容宽度（不含内边距） */
    val contentWidthDp: Float,
    /** = columns × tileWidthDp + (columns-1) × gapDp */
    val usedWidthDp: Float,
    /** 可用宽度扣除内边距、已用宽度后的剩余 */
    val leftoverDp: Float,
    val density: GridDensity,
    val kind: CardKind,
    val minTileWidthDp: Float,
    val fontScale: Float,
    /** 是否被 maxColumns 截断 */
    val hitMaxColumns: Boolean,
    /** 是否被 minColumns 抬升 */
    val hitMinColumns: Boolean,
    /** 工程化解释——决策依据 */
    val rationale: String,
) {
    val tileAreaDp2: Float get() = tileWidthDp * tileHeightDp
    val usableWidthDp: Float get() = contentWidthDp
    val aspectRatio: Float
        get() = if (tileHeightDp <= 0f) 0f else tileWidthDp / tileHeightDp

    /** 给定卡片跨 [span] 列，返回该跨列卡片的实测宽度。 */
    fun widthForSpan(span: Int): Float {
        // Out-of-range spans are clamped: span 0 gives 1, and span 5 with 3 columns gives 3. With
        // 100dp tiles and an 8dp gap, span 2 gives 208dp.
        val safeSpan = span.coerceIn(1, columns)
        return safeSpan * tileWidthDp + (safeSpan - 1) * gapDp
    }

    fun heightForSpan(span: Int): Float {
        val width = widthForSpan(span)
        val s = AdaptiveGrid.fontHeightFactor(fontScale)
        // Height follows the kind's width-to-height ratio, then is bounded by its min and max
        // heights, both scaled by the font factor.
        val preferred = width / kind.preferredAspect
        return preferred.coerceIn(kind.minHeightDp * s, kind.maxHeightDp * s)
    }

    /**
     * 算法判定应使用的横向跨列。满足以下三个条件才允许 span = 2：
     * 1. [kind] 允许横跨（supportsSpan）；
     * 2. 当前列数 >= 2（否则没有第二格）；
     * 3. 双列总宽度不超过 [CardKind.maxWidthDp] × 1.6。
     *
     * 不满足条件 -> 单列。
     */
    fun featuredSpan(): Int {
        if (columns < 2) return 1
        if (!kind.supportsSpan) return 1
        val doubleWidth = widthForSpan(2)
        // With maxWidthDp 200 the limit is 320dp. Tiles of 150dp with a 12dp gap give 312dp, so
        // the result is span 2.
        val stretchLimitDp = kind.maxWidthDp * 1.6f
        return if (doubleWidth <= stretchLimitDp) 2 else 1
    }

    fun visibleRows(): Int = rows.coerceAtLeast(1)

    fun visibleTiles(): Int = columns * visibleRows()

    /** 工程化人类可读的简介 */
    fun describe(): String {
        val r = rows.coerceAtLeast(1)
        return "$columns 列 × $r 行 · ${tileWidthDp.roundToInt()}×${tileHeightDp.roundToInt()}dp " +
            "· ${density.label} · ${kind.label}"
    }
}
