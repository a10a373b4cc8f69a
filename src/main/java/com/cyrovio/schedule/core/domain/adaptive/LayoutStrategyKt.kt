/*
 * Turns a change in pane count between two layout strategies into a transition hint whose duration
 * grows with the size of the change.
 */
@file:JvmName("LayoutStrategyKt")

package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.abs

/**
 * 根据前后策略的窗格数计算过渡提示。
 * - 窗格数不变 → 0ms
 * - 窗格数 ±1 → 240ms
 * - 更远 → 320ms
 */
fun paneTransitionHint(
    previous: LayoutStrategy?,
    next: LayoutStrategy,
): PaneTransitionHint {
    // With no previous strategy, from equals to, which gives 0ms and slideOnly true.
    val prevCount = previous?.paneCount ?: next.paneCount
    val from = prevCount.count
    val to = next.paneCount.count
    return PaneTransitionHint(
        fromCount = from,
        toCount = to,
        addingPane = to > from,
        durationMs = when {
            from == to -> 0
            abs(to - from) > 1 -> 320
            else -> 240
        },
        slideOnly = from == to || next.isStacked,
    )
}
