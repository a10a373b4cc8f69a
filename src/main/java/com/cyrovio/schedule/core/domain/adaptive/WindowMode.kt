/*
 * Names five multi-window run modes, each flagging whether it is split, freeform or
 * picture-in-picture; no entry sets more than one flag.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 多窗口/画中画运行模式（与窗口尺寸分级正交）。
 */
enum class WindowMode(
    val label: String,
    val isSplit: Boolean,
    val isFreeform: Boolean,
    val isPip: Boolean,
) {
    Fullscreen("全屏", isSplit = false, isFreeform = false, isPip = false),
    SplitPrimary("分屏 · 主", isSplit = true, isFreeform = false, isPip = false),
    SplitSecondary("分屏 · 副", isSplit = true, isFreeform = false, isPip = false),
    Freeform("自由窗口", isSplit = false, isFreeform = true, isPip = false),
    PictureInPicture("画中画", isSplit = false, isFreeform = false, isPip = true);

    /**
     * Every mode except Fullscreen counts, including picture-in-picture.
     */
    val isMultiWindow: Boolean get() = this != Fullscreen
}
