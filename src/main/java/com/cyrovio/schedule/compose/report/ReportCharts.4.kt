package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsOnBackground
import kotlin.math.min

// Draws a stacked bar chart: a row of coloured segments sized by value, each
// labelled with its value text when there is room, plus a content description.
@Composable
fun ReportStackedBar(
    segments: List<ReportStackSegment>,
    modifier: Modifier = Modifier,
    height: Int = 20,
) {
    // An empty list draws nothing, not even the background track.
    if (segments.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val barColor = DsColor.lineSoft
    val total = segments.sumOf { it.value }
    val labelStyle = DsType.badge.copy(color = Color.Unspecified, fontSize = DsType.sizeCaption)
    val segmentDescription = segments.joinToString("，") { "${it.label} ${it.valueText}" }
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height.dp)
                .semantics { contentDescription = "堆叠条：$segmentDescription" },
        ) {
            val w = size.width
            val radius = size.height / 2f
            drawRoundRect(
                color = barColor,
                topLeft = Offset.Zero,
                size = Size(w, size.height),
                cornerRadius = CornerRadius(radius),
            )
            // The track is still drawn when the total is zero or negative; returning here also
            // avoids dividing by zero below.
            if (total <= 0) return@Canvas
            var x = 0f
            segments.forEach { s ->
                val sw = size.width * s.value / total
                // Segments whose share works out to zero width get no rect and no label.
                if (sw > 0f) {
                    // Segment corners are capped at 4dp, so with the default 20dp height (radius
                    // 10dp) the segments stay squarer than the track.
                    val corner = min(radius, 4.dp.toPx())
                    drawRoundRect(
                        color = s.color,
                        topLeft = Offset(x, 0f),
                        size = Size(sw, size.height),
                        cornerRadius = CornerRadius(corner),
                    )
                    val labelColor = dsOnBackground(s.color)
                    val layout = measurer.measure(
                        AnnotatedString(s.valueText),
                        style = labelStyle.copy(color = labelColor),
                        maxLines = 1,
                    )
                    // Only label the segment when the text fits inside it with some padding
                    if (sw > layout.size.width + 12.dp.toPx() && layout.size.height <= size.height) {
                        // Centres the label in its segment: sw = 100px and text width 40px give tx
                        // = x + 30px.
                        val tx = x + (sw - layout.size.width) / 2f
                        val ty = (size.height - layout.size.height) / 2f
                        drawText(layout, topLeft = Offset(tx, ty))
                    }
                }
                // Runs outside the width check, so the next segment always starts where this one's
                // share ends.
                x += sw
            }
        }
    }
}
