package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// ─────────────────────────────────────────────────────────────────────
// DsDropdownRow —— Popup + 智能翻转
// ─────────────────────────────────────────────────────────────────────

@Composable
fun DsDropdownRow(
    title: String,
    options: List<DsPickerOption>,
    selectedValue: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    placeholder: String = "未设置",
    menuMaxHeight: Dp = 240.dp,
    leading: (@Composable () -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    // The first option with a matching value wins. With no match the label is an empty string.
    val selectedLabel = options.firstOrNull { it.value == selectedValue }?.label.orEmpty()

    val haptic = rememberDsHaptic()
    val density = LocalDensity.current
    val screenHeightPx = with(density) {
        LocalConfiguration.current.screenHeightDp.dp.toPx()
    }

    // 测量行在窗口中的位置与高度（用于判断上下翻）
    var menuTopY by remember { mutableStateOf(0f) }
    // This holds the measured height of the whole row box from onSizeChanged, not the height of
    // the popup menu.
    var menuHeightPx by remember { mutableStateOf(0) }

    // 翻转阈值：行下方剩余空间小于 240dp 的 60% → 上翻
    val flipUpThreshold = with(density) { 240.dp.toPx() * 0.6f }
    // Both measurements start at 0, so before the first layout the free space below equals the
    // whole screen and the menu opens downward. For example, at density 2 the threshold is 144dp,
    // or 288px. A row at y=1400px with height 120px on a 1600px screen leaves 80px below, so the
    // menu opens upward.
    val availableBelow = screenHeightPx - (menuTopY + menuHeightPx)
    val openUpward = availableBelow < flipUpThreshold

    val menuShape = dsContinuousShape(20.dp)
    val menuBackground = DsColor.surface95
    val menuBorderColor = DsElevation.surfaceBorderColor()

    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { menuHeightPx = it.height }
            .onGloballyPositioned { coords -> menuTopY = coords.positionInWindow().y },
    ) {
        DsRowScaffold(
            title = title,
            modifier = modifier,
            desc = desc,
            badgeText = badgeText,
            enabled = enabled,
            compact = compact,
            onClick = { expanded = true },
            leading = leading,
            trailing = {
                DsRowValueText(selectedLabel, placeholder)
                Spacer(Modifier.width(6.dp))
                DsChevronDown(DsColor.textHelper)
            },
        )

        if (expanded) {
            // The alignment is relative to this row box, and the offset moves the popup by the row
            // height. Upward, BottomStart with -height puts the menu's bottom edge on the row's
            // top edge. Downward, TopStart with +height starts the menu at the row's bottom edge.
            Popup(
                alignment = if (openUpward) Alignment.BottomStart else Alignment.TopStart,
                offset = IntOffset(
                    0,
                    if (openUpward) -menuHeightPx else menuHeightPx,
                ),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                // The menu width stays between 160dp and 300dp whatever the label lengths.
                Box(
                    Modifier
                        .widthIn(min = 160.dp, max = 300.dp)
                        .clip(menuShape)
                        .background(menuBackground)
                        .border(DsElevation.hairline, menuBorderColor, menuShape)
                        .dsShadow(DsShadowLevel.Float, menuShape),
                ) {
                    // The height cap comes before verticalScroll so the scroll container gets a
                    // bounded height and long lists scroll inside menuMaxHeight. The padding sits
                    // inside the scroll, so it scrolls with the items.
                    Column(
                        modifier = Modifier
                            .heightIn(max = menuMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        options.forEach { option ->
                            val isSelected = option.value == selectedValue
                            // remember here is keyed by loop position, so each interaction source
                            // stays with its index, not with the option value.
                            val itemSource = remember { MutableInteractionSource() }
                            val isPressed by itemSource.collectIsPressedAsState()

                            // Selection takes priority over press, so pressing the selected item
                            // shows no press colour. Indication is null, so this background is the
                            // only press feedback.
                            val bg = when {
                                isSelected -> DsColor.primarySoft
                                isPressed -> DsColor.bgPress
                                else -> Color.Transparent
                            }
                            val checkColor = DsColor.primary
                            val textColor = if (isSelected) DsColor.primary else DsColor.textTitle

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(bg)
                                    .clickable(
                                        interactionSource = itemSource,
                                        indication = null,
                                    ) {
                                        // onSelect runs even when the tapped option is already
                                        // selected. The menu closes only after the callback
                                        // returns.
                                        haptic(HapticFeedbackType.TextHandleMove)
                                        onSelect(option.value)
                                        expanded = false
                                    }
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DsText(
                                    text = option.label,
                                    style = DsType.body.copy(
                                        color = textColor,
                                        fontWeight = if (isSelected) FontWeight.W600 else FontWeight.W500,
                                        fontSize = 14.sp,
                                    ),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (isSelected) {
                                    Spacer(Modifier.width(8.dp))
                                    // 选中项的对勾
                                    Canvas(Modifier.then(Modifier.Companion.size(14.dp))) {
                                        // Points are fractions of the width, and the canvas is
                                        // square, so one length serves both axes. At 14dp the
                                        // stroke is about 2.5dp.
                                        val sw = size.width
                                        drawLine(
                                            color = checkColor,
                                            start = Offset(sw * 0.08f, sw * 0.55f),
                                            end = Offset(sw * 0.38f, sw * 0.85f),
                                            strokeWidth = sw * 0.18f,
                                            cap = StrokeCap.Round,
                                        )
                                        drawLine(
                                            color = checkColor,
                                            start = Offset(sw * 0.38f, sw * 0.85f),
                                            end = Offset(sw * 0.94f, sw * 0.18f),
                                            strokeWidth = sw * 0.18f,
                                            cap = StrokeCap.Round,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
