/*
 * Provides a themed dropdown. DsSelectMenu records its anchor's window position and size and
 * renders a caller-supplied trigger that flips an expanded flag. While that flag is set, it shows
 * a Popup panel below the anchor, or above it when too little screen height remains. DsSelectField
 * wraps the menu with an optional label and a pill trigger that shows the selected option's label
 * or a placeholder. The menu never stores the selection: it reports it through onSelect, and the
 * caller must pass the new value back as selectedValue for the highlight and label to move.
 * DsSelectChevron and DsSelectCheck draw their marks on Canvas, scaled to their box size.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * 主题适配的下拉选择菜单。
 *
 * 用 [Popup] 渲染面板：
 *  - 下方空间不足时自动翻上弹；
 *  - 选中项 [DsColor.primarySoft] 高亮 + 主色勾。
 */
@Composable
fun DsSelectMenu(
    options: List<DsPickerOption>,
    selectedValue: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    menuMaxHeight: Dp = 260.dp,
    minMenuWidth: Dp = 160.dp,
    /** 触发器；点击 toggle 开关菜单。 */
    trigger: @Composable (toggle: () -> Unit) -> Unit
) {
    // Anchor metrics start at zero and are filled only after the first layout pass, so the first
    // flip decision treats the anchor as sitting at the window top with no height.
    var expanded by remember { mutableStateOf(false) }
    var anchorY by remember { mutableStateOf(0f) }
    var anchorHeight by remember { mutableStateOf(0) }
    var anchorWidth by remember { mutableStateOf(0) }
    val haptic = rememberDsHaptic()
    val density = LocalDensity.current
    // Screen height comes from the configuration in dp and is converted to px for comparison with
    // the window Y. Example: screen 2000px, anchorY 1700, anchorHeight 120, menuMaxPx 780 (260dp
    // at 3x): 2000-1820=180 < 780, so the panel flips up. The test uses the maximum height rather
    // than the real content height, so even a short list flips when less than menuMaxHeight
    // remains below.
    val screenHeightPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    val menuMaxPx = with(density) { menuMaxHeight.toPx() }
    val flipUp = (screenHeightPx - (anchorY + anchorHeight)) < menuMaxPx
    val shape = dsContinuousShape(18.dp)

    Box(
        modifier = modifier.onGloballyPositioned {
            anchorY = it.positionInWindow().y
            anchorHeight = it.size.height
            anchorWidth = it.size.width
        },
        contentAlignment = Alignment.TopStart
    ) {
        trigger { expanded = !expanded }

        if (expanded) {
            // With TopStart and offset +anchorHeight, the panel's top sits at the anchor's bottom
            // edge. With BottomStart and offset -anchorHeight, the panel's bottom is lifted by the
            // anchor height, so it ends at the anchor's top edge. The offset is in pixels,
            // matching the px height stored above.
            Popup(
                alignment = if (flipUp) Alignment.BottomStart else Alignment.TopStart,
                offset = IntOffset(0, if (flipUp) -anchorHeight else anchorHeight),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true)
            ) {
                // The panel matches the anchor width but never goes below minMenuWidth. For
                // example, a 300px anchor at density 2 is 150dp, which is raised to 160dp.
                Box(
                    modifier = Modifier
                        .width(with(density) { anchorWidth.toDp() }.coerceAtLeast(minMenuWidth))
                        .dsShadow(DsShadowLevel.Float, shape)
                        .clip(shape)
                        .background(DsColor.surface)
                        .border(DsElevation.hairline, DsElevation.surfaceBorderColor(), shape)
                ) {
                    // The max height plus the vertical scroll keeps long lists inside
                    // menuMaxHeight. Extra rows scroll rather than growing the panel.
                    Column(
                        modifier = Modifier
                            .heightIn(max = menuMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // An empty list shows a single helper line and no rows, so nothing can be
                        // selected.
                        if (options.isEmpty()) {
                            DsText("无可选项", DsType.helper, modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), maxLines = 1)
                        }
                        options.forEach { option ->
                            val selected = option.value == selectedValue
                            // Each row keeps its own interaction source, so only the row being
                            // pressed darkens. The source is remembered by position in the list.
                            val interactionSource = remember { MutableInteractionSource() }
                            val pressed by interactionSource.collectIsPressedAsState()
                            // Selected takes priority over pressed, so pressing the already
                            // selected row keeps its soft primary background.
                            val rowBg = when {
                                selected -> DsColor.primarySoft
                                pressed -> DsColor.bgPress
                                else -> Color.Transparent
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(rowBg)
                                    .clickable(interactionSource = interactionSource, indication = null) {
                                        // The order is haptic, then report, then close. Choosing
                                        // the current value still calls onSelect.
                                        haptic(DsHapticType.VirtualKey)
                                        onSelect(option.value)
                                        expanded = false
                                    }
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The weighted label takes the remaining width and may wrap to two
                                // lines, so the check mark always stays at the row's end.
                                DsText(
                                    option.label,
                                    DsType.body.copy(
                                        color = if (selected) DsColor.primary else DsColor.textTitle,
                                        fontSize = 14.sp,
                                        fontWeight = if (selected) FontWeight.W600 else FontWeight.W500
                                    ),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 2
                                )
                                // Every row whose value equals selectedValue is marked, so
                                // duplicate values would highlight several rows.
                                if (selected) {
                                    Spacer(Modifier.width(8.dp))
                                    DsSelectCheck()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 带标题的选择字段行：标题 + 胶囊选择框（文字 + 下拉箭头，点击开菜单）。 */
@Composable
fun DsSelectField(
    label: String,
    options: List<DsPickerOption>,
    selectedValue: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "未选择",
    labelWidth: Dp = 76.dp,
    menuMaxHeight: Dp = 260.dp,
    enabled: Boolean = true,
    /** 是否展示左侧行标题。 */
    showLabel: Boolean = true
) {
    // With duplicate values, the first match's label is shown. With no match or an empty list,
    // this is null and the trigger falls back to the placeholder.
    val selectedLabel = options.firstOrNull { it.value == selectedValue }?.label
    val pillShape = RoundedCornerShape(14.dp)

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When the label is hidden, the weighted menu spans the whole row.
        if (showLabel) {
            // 行标题：helper 字号、单行。
            DsText(
                text = label,
                style = DsType.helper,
                modifier = Modifier.width(labelWidth),
                maxLines = 1
            )
        }

        // The menu's weight makes the anchor as wide as the pill, and the popup reuses that width.
        // When disabled, the pill draws the same way but has no click handler, so the menu cannot
        // open.
        DsSelectMenu(
            options = options,
            selectedValue = selectedValue,
            onSelect = onSelect,
            modifier = Modifier.weight(1f),
            menuMaxHeight = menuMaxHeight,
            trigger = { toggle ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .clip(pillShape)
                        .background(DsColor.surface)
                        .border(1.dp, DsColor.border, pillShape)
                        .then(if (enabled) Modifier.clickable { toggle() } else Modifier)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The placeholder gets the placeholder color, so the colour tells an unset
                    // field apart from a real selection.
                    DsText(
                        text = selectedLabel ?: placeholder,
                        style = DsType.body.copy(
                            color = if (selectedLabel == null) DsColor.textPlaceholder else DsColor.textTitle,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        modifier = Modifier.weight(1f),
                        maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    DsSelectChevron(tint = DsColor.textHelper)
                }
            }
        )
    }
}

/** 细线下拉箭头（圆角端点）。 */
@Composable
fun DsSelectChevron(tint: Color) {
    // Both strokes meet at the centre point (50% width, 68% height), starting from 12% and 88% of
    // the width at 34% height, forming a downward V. The stroke is 12% of the width, about 1.44dp
    // at 12dp.
    Canvas(modifier = Modifier.size(12.dp)) {
        val w = this.size.width
        val h = this.size.height
        val stroke = w * 0.12f
        drawLine(tint, Offset(w * 0.12f, h * 0.34f), Offset(w * 0.50f, h * 0.68f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.50f, h * 0.68f), Offset(w * 0.88f, h * 0.34f), stroke, StrokeCap.Round)
    }
}

/**
 * Draws the selected-row check in the primary color. Only width is read because the canvas is
 * square. A short stroke runs from (10%, 55%) down to (40%, 85%), then a long one rises to (92%,
 * 20%). The 16% stroke is about 2.56dp at 16dp.
 */
@Composable
private fun DsSelectCheck() {
    val color = DsColor.primary
    Canvas(modifier = Modifier.size(16.dp)) {
        val w = this.size.width
        val stroke = w * 0.16f
        drawLine(color, Offset(w * 0.10f, w * 0.55f), Offset(w * 0.40f, w * 0.85f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.40f, w * 0.85f), Offset(w * 0.92f, w * 0.20f), stroke, StrokeCap.Round)
    }
}
