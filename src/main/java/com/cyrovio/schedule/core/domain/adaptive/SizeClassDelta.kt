package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · DeviceSizeClass 的“变更差异”
 *
 * 用于区分“只是长宽变化”和其他维度的变更。
 */
data class SizeClassDelta(
    val widthChanged: Boolean,
    val heightChanged: Boolean,
    val aspectChanged: Boolean,
    val foldChanged: Boolean,
    val fontScaleChanged: Boolean,
) {
    /** 任一维度有变。 */
    val anyChanged: Boolean
        get() = widthChanged || heightChanged || aspectChanged || foldChanged || fontScaleChanged

    /** 只是长宽变化（比例、折叠、字号均未变）。 */
    val onlySizeChanged: Boolean
        get() = (widthChanged || heightChanged) && !aspectChanged && !foldChanged && !fontScaleChanged
}
