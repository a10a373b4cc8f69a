package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
fun DsRowIcon(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .size(DsRowMetric.iconSize)
            .clip(RoundedCornerShape(DsRowMetric.iconRadius))
            .background(DsColor.primarySoft),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
private fun DsRowValueText(value: String, placeholder: String = "未设置", modifier: Modifier = Modifier) {
    // Whitespace-only values count as blank, so they show the placeholder in the placeholder
    // colour. Long values stay on one line and are cut with an ellipsis at 170dp.
    DsText(
        text = value.ifBlank { placeholder },
        style = DsType.body.copy(
            color = if (value.isBlank()) DsColor.textPlaceholder else DsColor.textBody,
            fontSize = 14.sp,
            fontWeight = FontWeight.W600
        ),
        modifier = modifier.widthIn(max = 170.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun DsChevronDown(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(12.dp)) {
        // Stroke is 12% of the width, so at the fixed 12dp size it is 1.44dp wide. There is no 1dp
        // floor here, unlike the right chevron.
        val stroke = size.width * 0.12f
        // Both strokes end at (0.50, 0.68) of the box, forming a downward V. Round caps hide the
        // seam where they meet.
        drawLine(color, Offset(size.width * 0.12f, size.height * 0.34f), Offset(size.width * 0.50f, size.height * 0.68f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.50f, size.height * 0.68f), Offset(size.width * 0.88f, size.height * 0.34f), stroke, StrokeCap.Round)
    }
}

@Composable
private fun DsChevronRight(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(DsRowMetric.chevronSize)) {
        // Stroke scales with the icon but never gets thinner than 1dp.
        val stroke = max(size.width * 0.14f, 1.dp.toPx())
        // Both strokes meet at (0.78, 0.50) of the box, so the point faces right.
        drawLine(color, Offset(size.width * 0.25f, size.height * 0.12f), Offset(size.width * 0.78f, size.height * 0.50f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.78f, size.height * 0.50f), Offset(size.width * 0.25f, size.height * 0.88f), stroke, StrokeCap.Round)
    }
}
