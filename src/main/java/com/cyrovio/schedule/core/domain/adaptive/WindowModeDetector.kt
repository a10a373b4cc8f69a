/*
 * Turns raw window facts into a WindowMode and decides whether a change between two modes should
 * be animated.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 纯规则检测器：把零散的窗口事实翻译成 [WindowMode]。
 * 优先级：画中画 > 自由窗口 > 分屏 > 全屏。
 */
object WindowModeDetector {
    fun detect(
        inPictureInPicture: Boolean,
        inMultiWindowMode: Boolean,
        isFreeform: Boolean,
        isPrimarySplit: Boolean = true,
    ): WindowMode = when {
        // Picture-in-picture wins even when the freeform or multi-window flags are also set;
        // isPrimarySplit is read only in the multi-window branch.
        inPictureInPicture -> WindowMode.PictureInPicture
        isFreeform -> WindowMode.Freeform
        inMultiWindowMode -> if (isPrimarySplit) WindowMode.SplitPrimary else WindowMode.SplitSecondary
        else -> WindowMode.Fullscreen
    }

    /** 是否需要触发「模式切换」转场：模式变化且涉及画中画或分屏 */
    fun isTransitionWorthAnimating(from: WindowMode, to: WindowMode): Boolean = from != to &&
        (from.isPip || to.isPip || from.isSplit || to.isSplit)
}
