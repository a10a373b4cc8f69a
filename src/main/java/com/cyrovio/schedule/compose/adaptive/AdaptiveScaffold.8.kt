package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind

@Composable
fun AdaptiveTopBar(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    badge: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Primary,
    onBack: (() -> Unit)? = null,
    applyStatusInset: Boolean = true,
    applySideInsets: Boolean = true,
    trailing: (@Composable () -> Unit)? = null
) {
    AdaptiveScreenHeader(
        title = title,
        subtitle = subtitle,
        modifier = modifier,
        onBack = onBack,
        actions = {
            if (badge != null) {
                DsBadge(text = badge, kind = badgeKind)
            }
            trailing?.invoke()
        },
        applyStatusInset = applyStatusInset,
        applySideInsets = applySideInsets
    )
}

@Composable
fun AdaptiveTopBarAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // selected is always false, so an action chip never shows a selected state.
    AdaptiveChip(
        label = label,
        selected = false,
        modifier = modifier,
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * 单栏自适应列(内容居中 + 宽度约束)。
 */
@Composable
fun AdaptiveSinglePaneColumn(
    frame: AdaptiveFrame,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Space left after subtracting the horizontal content insets from the window's cap, e.g. 600 -
    // 48 = 552dp. It is raised to at least 240dp below, so a large inset never collapses the
    // column.
    val maxWidth = (frame.window.contentMaxWidthDp - frame.insets.content.horizontal)
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // widthIn comes before fillMaxWidth, so the box fills the width only up to the cap and is
        // centred beyond it. weight(1f) gives it all the column's remaining height.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth.coerceAtLeast(240f).dp)
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}
