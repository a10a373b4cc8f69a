package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun DsRowScaffold(
    title: String,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
    hapticOnClick: DsHapticType? = DsHapticType.VirtualKey,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (RowScope.() -> Unit)? = null,
) {
    val haptic = rememberDsHaptic()
    // Shared with clickable so the row's own background tint shows the press state; indication is
    // null, so no default ripple is drawn on top.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val hPad = if (compact) DsRowMetric.hPaddingCompact else DsRowMetric.hPadding
    // Uses the same null-or-empty test as the description block below, so an empty desc gets
    // single-line height and no second line.
    val minH = if (desc.isNullOrEmpty()) DsRowMetric.heightSingle else DsRowMetric.heightTwoLine
    var rowMod = modifier
        .fillMaxWidth()
        .heightIn(min = minH)
        .background(
            if (pressed && onClick != null) DsColor.textTitle.copy(alpha = 0.06f) else Color.Transparent,
        )
        .alpha(if (enabled) 1f else 0.48f)
    // Without onClick the row takes no clicks and never shows the press tint. When disabled,
    // clicks are ignored and the row is drawn at 0.48 alpha.
    if (onClick != null) {
        rowMod = rowMod.clickable(
            interactionSource = src,
            indication = null,
            enabled = enabled,
            onClick = {
                hapticOnClick?.let { haptic(it) }
                onClick()
            },
        )
    }
    // Padding comes after background and clickable, so the tint and the touch area both cover the
    // padded edges.
    Row(
        modifier = rowMod.padding(horizontal = hPad, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // weight(1f) gives the text all leftover width, which keeps trailing content at the end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 1.dp else 2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    text = title,
                    style = DsType.rowTitle.copy(color = DsColor.textTitle),
                    maxLines = 2,
                )
                // An empty string still shows a badge; only null hides it.
                if (badgeText != null) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(text = badgeText, kind = DsBadgeKind.Primary)
                }
            }
            if (!desc.isNullOrEmpty()) {
                DsText(
                    text = desc,
                    style = DsType.rowDesc,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trailing?.invoke(this)
    }
}
