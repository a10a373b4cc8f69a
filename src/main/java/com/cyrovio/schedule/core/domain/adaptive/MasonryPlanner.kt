/*
 * Places items in input order into a masonry grid, each into the leftmost span-wide column window
 * whose tallest bottom is lowest. plan tracks a bottom y per column, gets the window from
 * bestColumn, sizes the slot from spec width and aspect ratio, then raises every covered column to
 * slot bottom plus gap.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max

/**
 * 通用瀑布流规划器（纯 Kotlin）。
 *
 * 算法：每项占 [item.span] 列，选最低连续占位窗口，写入所有涉及列。
 */
object MasonryPlanner {

    /**
     * 构造瀑布流方案
     * @param items 待放置项 (含 span / aspectRatio)
     * @param spec 列宽/间距
     * @param startYDp 起始 y（区域顶部）
     */
    fun plan(
        items: List<MasonryItem>,
        spec: GridSpec,
        startYDp: Float = 0f,
    ): MasonryPlan {
        // No items or zero columns yield an empty plan whose column heights all equal startYDp.
        if (items.isEmpty() || spec.columns <= 0) {
            return MasonryPlan(emptyList(), List(spec.columns.coerceAtLeast(0)) { startYDp }, startYDp, spec.columns)
        }
        val columnHeights = MutableList(spec.columns) { startYDp }
        val placements = mutableListOf<MasonryPlacement>()

        for (item in items) {
            val span = item.span.coerceIn(1, spec.columns)
            val column = bestColumn(columnHeights, span)
            val widthDp = spec.widthForSpan(span)
            // Non-finite or non-positive ratios fall back to a square slot.
            val aspectRatio = item.aspectRatio.takeIf { it.isFinite() && it > 0f } ?: 1f
            val xDp = column * (spec.tileWidthDp + spec.gapDp)

            // The slot top is the highest bottom among the covered columns, e.g. bottoms 40 and 55
            // give 55.
            val topY = (column until column + span).maxOf { columnHeights[it] }.let { max(startYDp, it) }
            // E.g. width 100 and ratio 2 give 50, raised to minHeightDp 60 if that is larger.
            val heightDp = max(item.minHeightDp.coerceAtLeast(0f), widthDp / aspectRatio)

            placements += MasonryPlacement(
                id = item.id,
                column = column,
                span = span,
                xDp = xDp,
                yDp = topY,
                widthDp = widthDp,
                heightDp = heightDp,
            )

            val newTop = topY + heightDp + spec.gapDp
            for (col in column until (column + span)) {
                columnHeights[col] = newTop
            }
        }

        val maxHeight = columnHeights.maxOrNull() ?: startYDp
        // The total subtracts the trailing gap from the tallest column bottom.
        return MasonryPlan(
            placements = placements,
            columnHeightsDp = columnHeights.toList(),
            totalHeightDp = (maxHeight - spec.gapDp.coerceAtLeast(0f)),
            columns = spec.columns,
        )
    }

    /** 找到能够容纳跨列的最低连续窗口 */
    fun bestColumn(heights: List<Float>, span: Int): Int {
        if (heights.isEmpty()) return 0
        val safeSpan = span.coerceIn(1, heights.size)
        var bestCol = 0
        var bestBottom = Float.MAX_VALUE
        val maxStart = heights.size - safeSpan
        if (maxStart < 0) return 0
        for (start in 0..maxStart) {
            val bottom = (start until start + safeSpan).maxOf { heights[it] }
            // Only a drop of more than 0.01 replaces the best window, so near-ties keep the
            // leftmost one; heights [10, 4, 6] with span 2 return 1.
            if (bottom < bestBottom - 0.01f) {
                bestBottom = bottom
                bestCol = start
            }
        }
        return bestCol
    }

    /** 所有项均按单列放置 */
    fun planTwoColumn(items: List<MasonryItem>, spec: GridSpec): MasonryPlan {
        // startYDp defaults to 0, and spec still sets the column count.
        val converted = items.map { it.copy(span = 1) }
        return plan(converted, spec)
    }
}
