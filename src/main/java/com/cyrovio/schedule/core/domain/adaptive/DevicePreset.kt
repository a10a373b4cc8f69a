/*
 * Pairs a named dp size with a family and fold state, and builds a window size class from it.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * 一个设备预设：给定的尺寸（dp）+ 可选的折叠状态。
 */
data class DevicePreset(
    val id: String,
    val label: String,
    val widthDp: Float,
    val heightDp: Float,
    val family: DeviceFamily,
    val fold: FoldableState = FoldableState.None,
) {
    fun window(fontScale: Float = 1f): WindowSizeClass2 =
        WindowSizeClass2.from(
            widthDp = widthDp,
            heightDp = heightDp,
            fontScale = fontScale,
            fold = fold,
        )

    /**
     * For example, 412f × 915f renders as "412×915dp".
     */
    val sizeLabel: String get() = "${widthDp.roundToInt()}×${heightDp.roundToInt()}dp"
}
