/*
 * Draws a continuously rotating 260-degree arc as a loading indicator. An infinite transition
 * turns the whole canvas while the arc stays fixed within it. The stroke colour is color, then
 * tint, then DsColor.primary.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DsSpinner(
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    /** Same as [tint], as most screens name it. */
    color: Color = Color.Unspecified,
) {
    val transition = rememberInfiniteTransition(label = "ds-spinner")
    // With linear easing and Restart, each 900 ms turn ends at 360, which looks the same as 0, so
    // the jump back is invisible.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ds-spinner-angle",
    )
    // color wins whenever it is set; tint is used only when color is left Unspecified.
    val tint = if (color != Color.Unspecified) color else tint
    val strokeColor = if (tint == Color.Unspecified) DsColor.primary else tint
    Canvas(
        modifier = modifier
            .size(size)
            .rotate(angle),
    ) {
        // The stroke is 9% of the canvas width, about 1.62 dp at the default 18 dp.
        val strokeWidth = this.size.width * 0.09f
        // Insetting by half the stroke keeps the stroke's outer edge inside the canvas instead of
        // clipping it.
        val inset = strokeWidth / 2f
        drawArc(
            color = strokeColor,
            startAngle = 0f,
            sweepAngle = 260f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(
                width = this.size.width - strokeWidth,
                height = this.size.height - strokeWidth,
            ),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
    }
}
