/*
 * Stateless Compose building blocks for settings-style screens: a toggle, grouped card, rows,
 * divider, empty state, page padding, label/value line, tip bar, segmented control and slider.
 * Each one draws what the caller passes in and reports user input through a callback such as
 * onChange, onSelect or onValueChange. The caller must feed the new value back in for the display
 * to change. Colours come from AhutTokens, DsColor and the pal values, and all text goes through
 * AhutText. Only the slider holds anything of its own: its callbacks are wrapped in
 * rememberUpdatedState so its gesture coroutines always call the latest lambdas.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsColor
import com.kyant.backdrop.Backdrop

// ── Toggle / Switch ──

@Composable
fun AhutToggle(
    checked: Boolean, onChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier, enabled: Boolean = true,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    val onChange = onCheckedChange ?: onChange
    // The track is 52x30dp and the knob is 24dp, so CenterStart leaves 3dp above and below it.
    // Padding of 3dp puts the knob at the left edge, and 25dp puts it at the right: 25 + 24 = 49,
    // leaving 3dp. clip comes before background and clickable, so both the fill and the ripple
    // follow the rounded track. The knob jumps between positions because the padding is not
    // animated.
    Box(
        modifier = modifier
            .size(52.dp, 30.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (checked) palAccent else AhutTokens.border)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled) { onChange(!checked) },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Knob slides between the left and right inner edges of the track
        Box(
            modifier = Modifier
                .padding(start = if (checked) 25.dp else 3.dp)
                .size(24.dp)
                .clip(RoundedCornerShape(50))
                .background(DsColor.whiteOnColoredFill),
        )
    }
}

// ── 设置分组卡片 ──

@Composable
fun AhutSettingsGroup(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null title and an empty title are treated the same: no header is shown.
    Column(modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        if (!title.isNullOrEmpty()) {
            AhutText(
                title, palTextHelper, fontSize = 12, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 24.dp, bottom = 6.dp),
            )
        }
        // All rows of the group share one AhutCard drawn from the caller's backdrop.
        AhutCard(backdrop = backdrop) { content() }
    }
}

// ── 设置项行 ──

@Composable
fun AhutSettingsRow(
    title: String, desc: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    // clickable is added only when onClick is given, so display-only rows have no ripple or click
    // semantics. It sits before padding, so the 10dp vertical padding is part of the touch area.
    val mod = Modifier.fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(vertical = 10.dp)
    Row(mod, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take whatever width the trailing content leaves. This
        // keeps the trailing content at its natural size against the end.
        Column(Modifier.weight(1f)) {
            AhutText(title, palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
            if (!desc.isNullOrEmpty()) {
                Spacer(Modifier.height(2.dp))
                AhutText(desc, palTextHelper, fontSize = 13)
            }
        }
        // The 16dp gap exists only when there is trailing content, so rows without it use the full
        // width for text.
        if (trailing != null) { Spacer(Modifier.width(16.dp)); trailing() }
    }
}

// ── 分隔线 ──

@Composable
fun AhutDivider(modifier: Modifier = Modifier) {
    // Padding comes before height and background, so the divider takes 21dp of space but only its
    // middle 1dp is coloured.
    Box(modifier.fillMaxWidth().padding(vertical = 10.dp).height(1.dp).background(AhutTokens.divider))
}

// ── 空状态 ──

@Composable
fun AhutEmptyState(
    title: String, desc: String? = null,
    modifier: Modifier = Modifier, icon: @Composable (() -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (icon != null) {
            // RoundedCornerShape(50) is a 50 percent corner, making the 72dp box a circle with a
            // 10 percent accent tint behind the icon.
            Box(Modifier.size(72.dp).clip(RoundedCornerShape(50)).background(palAccent.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) { icon() }
            Spacer(Modifier.height(16.dp))
        }
        AhutText(title, palTextPrimary, fontSize = 18, fontWeight = FontWeight.Bold)
        // The description is capped at 4 lines.
        if (!desc.isNullOrEmpty()) { Spacer(Modifier.height(8.dp)); AhutText(desc, palTextHelper, fontSize = 13, maxLines = 4) }
    }
}

// ── 页面内容容器 ──

@Composable
fun AhutPageContent(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) { content() }
}

// ── 信息行（标签: 值） ──

@Composable
fun AhutInfoLine(label: String, value: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The fixed 72dp label width lines values up in one column across consecutive info lines.
        // Top alignment keeps the label beside the first line of a value that wraps to up to 3
        // lines before the ellipsis.
        AhutText(label, palTextHelper, fontSize = 13, modifier = Modifier.width(72.dp))
        AhutText(value, palTextBody, fontSize = 13, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

// ── 提示条 ──

@Composable
fun AhutTipBar(
    text: String, modifier: Modifier = Modifier,
    warning: Boolean = false,
) {
    // In warning mode the text uses a fixed colour, while the 10 percent background tint comes
    // from AhutTokens.warning.
    val color = if (warning) Color(0xFFB8860B) else palAccent
    val background = (if (warning) AhutTokens.warning else palAccent).copy(alpha = 0.10f)
    Box(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) { AhutText(text, color = color, fontSize = 12, maxLines = 6) }
}

// ── 分段控件 ──

@Composable
fun AhutSegmented(
    options: List<String>, selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AhutTokens.surfaceAt(0.55f)).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every option gets weight(1f), so segments share the width equally whatever their label
        // length. A selectedIndex outside the list highlights nothing. Tapping the already
        // selected segment still calls onSelect.
        options.forEachIndexed { index, label ->
            val sel = index == selectedIndex
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (sel) AhutTokens.surfaceAt(0.95f) else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A single line keeps all segments the same height.
                AhutText(label, color = if (sel) palAccent else palTextHelper, fontSize = 13, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
            }
        }
    }
}

// ── 自定义滑块 ──

@Composable
fun AhutSlider(
    value: Float, onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    trackHeight: Dp = 6.dp, thumbRadius: Dp = 12.dp,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val span = valueRange.endInclusive - valueRange.start
    // An empty or inverted range falls back to a span of 1 to avoid dividing by zero
    val range = if (span > 0f) span else 1f
    // The value is clamped to the range when drawn. For 0..10, a value of 15 gives frac 1 and a
    // value of -3 gives frac 0.
    val frac = ((value - valueRange.start) / range).coerceIn(0f, 1f)
    val thumbR = thumbRadius
    // pointerInput is keyed only on valueRange, so its coroutines are not restarted when the
    // callbacks change. Reading .value inside them picks up the current lambdas.
    val onRangeChanged = rememberUpdatedState(onValueChange)
    val onFinished = rememberUpdatedState(onValueChangeFinished)
    var boxWidthPx by remember { mutableStateOf(0) }

    // The box is the thumb diameter plus 10dp high (34dp at the default 12dp radius), leaving 5dp
    // above and below the canvas.
    Box(
        modifier
            .fillMaxWidth()
            .height(thumbR * 2 + 10.dp)
            .onSizeChanged { boxWidthPx = it.width }
            .pointerInput(valueRange) {
                // A tap maps its x position linearly onto the range and immediately reports the
                // change as finished. On a 300px-wide slider over 0..100, a tap at x=75 gives frac
                // 0.25 and a value of 25. coerceAtLeast(1f) avoids dividing by zero before layout.
                detectTapGestures { offset ->
                    val widthPx = size.width.toFloat().coerceAtLeast(1f)
                    val nextFrac = (offset.x / widthPx).coerceIn(0f, 1f)
                    onRangeChanged.value(valueRange.start + nextFrac * range)
                    onFinished.value?.invoke()
                }
            }
            .pointerInput(valueRange) {
                // Drags report a value on every move and call onFinished on both end and cancel.
                // The value comes from the finger's absolute x, not from the drag delta, so the
                // thumb follows the finger.
                detectHorizontalDragGestures(
                    onDragEnd = { onFinished.value?.invoke() },
                    onDragCancel = { onFinished.value?.invoke() },
                ) { change, _ ->
                    val widthPx = size.width.toFloat().coerceAtLeast(1f)
                    // The finger can move past either end; clamping pins the value to start or
                    // endInclusive.
                    val nextFrac = (change.position.x / widthPx).coerceIn(0f, 1f)
                    onRangeChanged.value(valueRange.start + nextFrac * range)
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The canvas is exactly the thumb diameter high, and the track and thumb are centred
        // vertically on cy.
        Canvas(Modifier.fillMaxWidth().height(thumbR * 2)) {
            val cy = size.height / 2
            val trackH = trackHeight.toPx()
            val thumbRPx = thumbR.toPx()
            val trackTop = cy - trackH / 2
            drawRoundRect(Color(0xFFDDE1E8), topLeft = Offset(0f, trackTop), size = Size(size.width, trackH), cornerRadius = CornerRadius(trackH / 2))
            // The accent fill runs from the left edge to the thumb centre, drawn over the
            // full-width grey track.
            drawRoundRect(palAccent, topLeft = Offset(0f, trackTop), size = Size((size.width * frac).coerceAtLeast(0f), trackH), cornerRadius = CornerRadius(trackH / 2))
            val cx = size.width * frac
            // The thumb is filled first and its 1.5dp accent outline drawn second, so the outline
            // sits on top. At frac 0 or 1 the thumb centre lies exactly on a track end.
            drawCircle(AhutTokens.surfaceAt(0.98f), thumbRPx, Offset(cx, cy))
            drawCircle(palAccent, thumbRPx, Offset(cx, cy), style = Stroke(width = 1.5.dp.toPx()))
        }
    }
}
