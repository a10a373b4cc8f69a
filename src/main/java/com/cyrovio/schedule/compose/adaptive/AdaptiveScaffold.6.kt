package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic

// Draws a single navigation item, with its haptic click, its highlighted circle
// and an optional text label.
@Composable
private fun AdaptiveNavItem(
    destination: AdaptiveDestination,
    selected: Boolean,
    extended: Boolean,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    // Unselected rows use a fully transparent background (alpha 0), so only the selected row shows
    // a filled shape while every row keeps the same layout.
    val bg = if (selected) DsColor.primarySoft else DsColor.glass.copy(alpha = 0f)
    val tint = if (selected) DsColor.primary else DsColor.textHelper

    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. Padding is applied after clickable, so the padded area also responds to
    // touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DsRadius.sm))
            .background(bg)
            .clickable {
                // Haptic feedback fires before the callback, so it is felt even if onClick
                // navigates away.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(
                horizontal = if (extended) 10.dp else 0.dp,
                vertical = 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (selected) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.34f))
                .border(
                    width = 1.dp,
                    color = if (selected) DsColor.primary.copy(alpha = 0.4f) else DsColor.glassBorder,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            AdaptiveText(
                destination.glyph,
                style = DsType.rowTitle.copy(color = tint, fontWeight = FontWeight.W700),
                maxLines = 1
            )
        }
        // When not extended, only the circled glyph is shown and the horizontal padding drops to
        // 0.
        if (extended) {
            AdaptiveText(
                destination.label,
                style = DsType.rowTitle.copy(
                    color = if (selected) DsColor.textTitle else DsColor.textBody,
                    fontWeight = if (selected) FontWeight.W700 else FontWeight.W500
                ),
                maxLines = 1
            )
        }
    }
}
