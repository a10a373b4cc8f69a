/*
 * Provides three Compose selection controls: a switch with a spring-animated thumb, a checkbox
 * that draws its own tick, and a row of segments in an outlined or capsule style. None of them
 * holds selection state. Each renders from the checked flag or selected index it is given, and
 * reports the new value through its callback after invoking the haptic function from
 * rememberDsHaptic. Click lambdas are wrapped in remember, keyed on the current value, the haptic
 * function and the callback. When disabled, each control lowers its alpha and turns off clickable.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── 轻拟物化控件 ───────────────────────────────────

@Composable
fun DsSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The haptic value is called like a function with a DsHapticType, and it is one of the
    // remember keys below.
    val haptic = rememberDsHaptic()
    val primary = DsColor.primary
    val trackOn = primary
    val trackOff = DsColor.switchTrackOff
    val thumbWhite = DsColor.whiteOnColoredFill
    // The thumb's x offset moves between 3dp and 25dp. With a 52dp track and a 24dp thumb, 25 + 24
    // = 49, which leaves the same 3dp gap on the right as on the left. A damping ratio of 0.55 is
    // below 1, so the thumb overshoots slightly before it settles.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 25.dp else 3.dp,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 650f),
        label = "dsSwitchKnob"
    )
    // Keying on checked means the lambda always sends the inverse of the current value. Without
    // that key, a cached lambda would keep sending the value from its first composition. The
    // haptic fires before the callback runs.
    val toggle = remember(checked, haptic,onCheckedChange) {
        {
            haptic(DsHapticType.Confirm)
            onCheckedChange(!checked)
        }
    }
    // The clip is applied before the background so the fill is rounded. A 15dp radius is half of
    // the 30dp height, which gives fully round ends.
    Box(
        modifier = modifier
            .size(width = 52.dp, height = 30.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (checked) trackOn else trackOff)
            .alpha(if (enabled) 1f else 0.48f)
            .clickable(enabled = enabled, onClick =toggle)
    ) {
        // The lambda form of offset reads the animated value when the thumb is placed. The fixed
        // 3dp vertical offset centres the thumb, since (30 - 24) / 2 = 3. RoundedCornerShape(50)
        // means 50 percent corners, so the thumb is a circle.
        Box(
            modifier = Modifier
                // 滑块水平位置随动画变化，垂直方向固定 3dp
                .offset { IntOffset(thumbOffset.roundToPx(), 3.dp.roundToPx()) }
                .size(24.dp)
                .clip(RoundedCornerShape(50))
                .background(thumbWhite)
        )
    }
}

/** 勾选框（已选：强调色底白勾） */
@Composable
fun DsCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 20.dp
) {
    val haptic = rememberDsHaptic()
    val shape = RoundedCornerShape(5.dp)
    // When unchecked, the fill is surface95 at 70% alpha. When checked, fill and border both use
    // accent, so the border merges into the fill.
    val bg = if (checked) DsColor.accent else DsColor.surface95.copy(alpha = 0.7f)
    val border = if (checked) DsColor.accent else DsColor.border
    // This works the same way as the switch toggle: the checked key keeps the sent value as the
    // inverse of the current one.
    val toggle = remember(checked, haptic,onCheckedChange) {
        {
            haptic(DsHapticType.Confirm)
            onCheckedChange(!checked)
        }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .alpha(if (enabled) 1f else 0.48f)
            .clickable(enabled = enabled,onClick =toggle),
        contentAlignment = Alignment.Center
    ) {
        // The tick is drawn only when checked. Its canvas is 60% of the box and centred by
        // contentAlignment; with the default 20dp box, the canvas is 12dp.
        if (checked) {
            val markColor = DsColor.whiteOnColoredFill
            Canvas(modifier = Modifier.size(size * 0.6f)) {
                val w = this.size.width
                val h = this.size.height
                // The stroke width is 16% of the canvas width in pixels, so the tick keeps its
                // proportions at any size.
                val stroke = w * 0.16f
                // 勾：短边起笔 → 底拐点 → 长边收尾
                drawLine(
                    color = markColor,
                    start = Offset(w * 0.12f, h * 0.55f),
                    end = Offset(w * 0.40f, h * 0.82f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
                // This second stroke starts at the exact end point of the first, (0.40w, 0.82h).
                // The overlapping round caps join the two strokes into one continuous corner.
                drawLine(
                    color = markColor,
                    start = Offset(w * 0.40f, h * 0.82f),
                    end = Offset(w * 0.92f, h * 0.20f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
/** 分段控件（线框 / 胶囊两种样式） */
@Composable
fun DsSegmented(
    options: List<String> = emptyList(),
    selectedIndex: Int,
    onSelect: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    variant: DsSegmentedVariant = DsSegmentedVariant.Outlined,
    // Other names screens pass the labels and the callback under.
    items: List<String>? = null,
    labels: List<String>? = null,
    onSelected: ((Int) -> Unit)? = null,
    onSelectedIndexChange: ((Int) -> Unit)? = null,
) {
    // Labels are chosen in this order: items, then labels, then options. If none is passed, the
    // list is empty and the row has no segments.
    val options = items ?: labels ?: options
    // The callback is chosen in the same way: onSelected, then onSelectedIndexChange, then
    // onSelect, which defaults to a no-op.
    val onSelect = onSelected ?: onSelectedIndexChange ?: onSelect
    val haptic = rememberDsHaptic()
    // Only the outlined style reads dark, to choose the border colour of unselected segments.
    val dark = DsColor.isDark
    when (variant) {
        DsSegmentedVariant.Outlined -> {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .alpha(if (enabled) 1f else 0.45f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each segment compares its own index with selectedIndex. A negative or
                // out-of-range selectedIndex leaves every segment unselected.
                options.forEachIndexed { index, label ->
                    val selected = index == selectedIndex
                    val bg = if (selected) DsColor.segmentedActiveBg else DsColor.segmentedIdleBg
                    // A selected segment always gets the primary border. Otherwise, dark mode uses
                    // lineStrong and light mode uses glassBorder.
                    val lineColor = when {
                        selected -> DsColor.primary
                        dark -> DsColor.lineStrong
                        else -> DsColor.glassBorder
                    }
                    val textColor = if (selected) DsColor.segmentedActiveText
                    else DsColor.segmentedIdleText
                    // Each segment's lambda reports its own index. Segments use the VirtualKey
                    // haptic, whereas the switch and checkbox use Confirm.
                    val onValueChange = remember(haptic,onSelect,index){{
                        haptic(DsHapticType.VirtualKey)
                        onSelect(index)
                    }}
                    // weight(1f) gives every segment the same width, whatever its label length,
                    // and the 8dp spacing sits between them.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bg)
                            .border(1.5.dp, lineColor, RoundedCornerShape(12.dp))
                            .clickable(enabled = enabled,onClick = onValueChange),
                        contentAlignment = Alignment.Center
                    ) {
                        DsText(
                            text = label,
                            style = DsType.helper.copy(
                                color = textColor,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.W600
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // In the capsule style, the segments share one rounded tinted container with 3dp of inner
        // padding instead of having individual borders.
        DsSegmentedVariant.Capsule -> {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .background(DsColor.surface95.copy(alpha = 0.55f))
                    .padding(3.dp)
                    .alpha(if (enabled) 1f else 0.45f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                options.forEachIndexed { index, label ->
                    val selected = index == selectedIndex
                    // Only the selected segment gets a solid surface95 pill. The others are
                    // transparent so the container tint shows through.
                    val segBg = if (selected) {
                        DsColor.surface95
                    } else {
                        Color.Transparent
                    }
                    val onValueChange = remember(haptic,onSelect,index){{
                        haptic(DsHapticType.VirtualKey)
                        onSelect(index)
                    }}
                    // padding comes after clickable, so the 8dp vertical padding is part of the
                    // touch area. clip comes before background, so the pill is rounded at 11dp.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(11.dp))
                            .background(segBg)
                            .clickable(enabled = enabled, onClick = onValueChange)
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selection is shown twice: through colour (primary against textHelper)
                        // and through weight (W700 against W500).
                        DsText(
                            text = label,
                            style = DsType.helper.copy(
                                color = if (selected) DsColor.primary else DsColor.textHelper,
                                fontWeight = if (selected) FontWeight.W700 else FontWeight.W500
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
