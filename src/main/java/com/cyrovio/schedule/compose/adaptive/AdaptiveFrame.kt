/*
 * Holds one snapshot of the adaptive environment, from window size class and layout strategy to
 * insets, multi-window state and orientation, and flags whether the snapshot is simulated. The
 * derived getters read through to the stored strategy and insets on each access, so they never
 * drift from them. The content shape falls back to ListDetail when none is given.
 */
package com.cyrovio.schedule.compose.adaptive

import com.cyrovio.schedule.core.domain.adaptive.ContentShape
import com.cyrovio.schedule.core.domain.adaptive.InsetsPlan
import com.cyrovio.schedule.core.domain.adaptive.LayoutStrategy
import com.cyrovio.schedule.core.domain.adaptive.MultiWindowState
import com.cyrovio.schedule.core.domain.adaptive.NavigationChrome
import com.cyrovio.schedule.core.domain.adaptive.OrientationDecision
import com.cyrovio.schedule.core.domain.adaptive.PaneCount
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2

/**
 * 一帧自适应环境快照。
 */
data class AdaptiveFrame(
    val window: WindowSizeClass2,
    val strategy: LayoutStrategy,
    val insets: InsetsPlan,
    val multiWindow: MultiWindowState,
    val orientation: OrientationDecision,
    val isSimulated: Boolean,
    val contentShape: ContentShape = ContentShape.ListDetail,
) {
    val paneCount: PaneCount get() = strategy.paneCount
    /**
     * The left and bottom content offsets, in dp, come from the content rectangle of the insets
     * plan.
     */
    val contentLeftDp: Float get() = insets.content.left
    val contentBottomDp: Float get() = insets.content.bottom

    /** 导航使用底栏时为紧凑外框 */
    val isCompactChrome: Boolean get() = strategy.navigation == NavigationChrome.BottomBar
}
