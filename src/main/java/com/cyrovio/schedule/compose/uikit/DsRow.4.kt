package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DsInlineActionButton(
    label: String,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    // One shape serves clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(12.dp)
    val textColor = when {
        destructive -> DsColor.errorText
        else -> DsColor.primary
    }
    val fillColor = when {
        destructive -> DsColor.errorSoft
        else -> DsColor.primarySoft
    }
    val borderColor = when {
        destructive -> DsColor.error
        else -> DsColor.primary
    }
    // The same remembered source feeds both the press state and clickable, so the pressed fill
    // tracks real touches and survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Alpha sits after background and border, so disabled dimming to 60% reaches only the label.
    // Pressing raises fill alpha by 1.6 times, capped at 1: for example, 0.5 becomes 0.8.
    Box(
        modifier = Modifier
            .height(36.dp)
            .clip(shape)
            // While pressed, the fill is made more opaque instead of showing a ripple.
            .background(if (pressed) fillColor.copy(alpha = (fillColor.alpha * 1.6f).coerceAtMost(1f)) else fillColor)
            .border(1.dp, borderColor, shape)
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
            ) {
                // The haptic fires before onClick, and only when enabled.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The height is fixed at 36dp, so the label stays on one line.
        DsText(
            text = label,
            style = DsType.badge.copy(color = textColor, fontSize = 13.sp),
            maxLines = 1,
        )
    }
}

/** 只显示标题和当前值的行。 */
@Composable
fun DsValueRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    placeholder: String = "未设置",
    leading: @Composable (() -> Unit)? = null,
) {
    DsRowScaffold(
        title,
        modifier,
        desc,
        badgeText,
        enabled,
        compact,
        null,
        leading = leading,
        content = { DsRowValueText(value = value, placeholder = placeholder) },
    )
}
