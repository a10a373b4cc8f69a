package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.adaptive.PaneCount
import com.cyrovio.schedule.core.domain.adaptive.PaneRole
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2

import kotlin.math.abs

/** 底部状态栏：左侧为窗口描述，右侧为当前窗格数与导航形态。 */
@Composable
fun AdaptiveStatusFooter(frame: AdaptiveFrame, modifier: Modifier = Modifier) {
    val window = frame.window
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DsColor.bgPress.copy(alpha = 0.24f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the description all leftover width, so the right-hand badge keeps its
        // full size and the description is cut to one line.
        AdaptiveText(
            window.describe(),
            style = DsType.badge.copy(color = DsColor.textHelper, fontWeight = FontWeight.Normal),
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        AdaptiveText(
            "${frame.strategy.paneCount.label} · ${frame.strategy.navigation.label}",
            style = DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W700),
            maxLines = 1,
        )
    }
}

/** 判断两帧之间窗格数、排列方式、总宽度或折叠姿态是否有变化；没有上一帧时视为无变化。 */
fun onlyPaneGeometryChanged(previous: AdaptiveFrame?, next: AdaptiveFrame): Boolean {
    if (previous == null) return false
    // Width differences of 0.5 dp or less count as unchanged, so 600.0 against 600.4 gives no
    // change, while 600.0 against 600.6 does.
    return previous.strategy.paneCount != next.strategy.paneCount ||
        previous.strategy.arrangement != next.strategy.arrangement ||
        abs(previous.strategy.sizing.totalWidthDp - next.strategy.sizing.totalWidthDp) > 0.5f ||
        previous.window.fold.posture != next.window.fold.posture
}

/** Pane 角色序。 */
fun paneOrdinal(role: PaneRole): Int = when (role) {
    // Ordinals start at 1, not 0.
    PaneRole.List -> 1
    PaneRole.Detail -> 2
    PaneRole.Supporting -> 3
}

/** 按窗格数量与位置给出占位标题。 */
fun panePlaceholderTitle(count: PaneCount, index: Int): String = when (count) {
    PaneCount.One -> "主内容"
    PaneCount.Two -> if (index == 0) "列表" else "详情"
    // Any index from 2 up, even past the last pane, is titled as the inspector.
    PaneCount.Three -> when (index) {
        0 -> "列表"
        1 -> "详情"
        else -> "检查器"
    }
}

/** 空面板占位。 */
@Composable
fun AdaptiveNoPaneHint(window: WindowSizeClass2, modifier: Modifier = Modifier) {
    AdaptiveEmptyPane(
        title = "还没有内容",
        body = "当前窗口 ${window.widthDp.toInt()}×${window.heightDp.toInt()}dp，放入一个主窗格即可开始布局。",
        modifier = modifier,
    )
}
