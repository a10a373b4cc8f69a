package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic

// Bottom navigation bar: one clickable column per destination, highlighting the selected one
// and reporting selection changes.
@Composable
fun AdaptiveBottomBar(
    destinations: List<AdaptiveDestination>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = DsInset.safeBottom(),
) {
    val haptic = rememberDsHaptic()
    // Background and border come before the bottom inset padding, so the glass fill reaches behind
    // the system inset while the items sit above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DsColor.glassStrong)
            .border(1.dp, DsColor.glassBorder)
            .padding(bottom = bottomInset)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // An empty list gives an empty bar; a selectedIndex outside the list highlights nothing.
        destinations.forEachIndexed { index, destination ->
            val selected = index == selectedIndex
            // The glyph and the label share this color; only the label's weight changes with
            // selection, and the glyph is always W700.
            val primary = if (selected) DsColor.primary else DsColor.textHelper
            // Equal weights give every destination the same width. Clipping before clickable keeps
            // the ripple inside the rounded shape, and the padding after it lies inside the touch
            // area.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .clickable {
                        // The haptic and onSelect fire on every tap, including on the item already
                        // selected.
                        haptic(DsHapticType.SegmentTick)
                        onSelect(index)
                    }
                    .padding(vertical = 3.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 选中态背景：选中用 primarySoft 实填充，未选中为透明背景。
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(if (selected) DsColor.primarySoft else DsColor.glass.copy(alpha = 0f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AdaptiveText(
                        text = destination.glyph,
                        style = DsType.badge.copy(color = primary, fontWeight = FontWeight.W700),
                        maxLines = 1,
                    )
                }
                AdaptiveText(
                    text = destination.label,
                    style = DsType.badge.copy(
                        color = primary,
                        fontWeight = if (selected) FontWeight.W700 else FontWeight.Normal,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}
