/*
 * Maps shadow levels to elevations, exposes shared border colors, and adds two modifiers. dsShadow
 * draws a platform shadow in the glass shadow color. dsHighlight strokes the shape outline above
 * the content with a gradient that fades from the top. Both read DsColor, so they must be called
 * from composable code.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Shared elevation and border constants. */
object DsElevation {
    val hairline = 1.dp
    val outline = 1.25.dp

    /**
     * The when is exhaustive over DsShadowLevel, so adding a level requires a branch here.
     */
    fun levelToElevation(level: DsShadowLevel): Dp = when (level) {
        DsShadowLevel.None -> 0.dp
        DsShadowLevel.Xs -> 1.dp
        DsShadowLevel.Sm -> 2.dp
        DsShadowLevel.Card -> 6.dp
        DsShadowLevel.Float -> 12.dp
        DsShadowLevel.Sheet -> 18.dp
    }

    @Composable
    fun glassBorderColor(strong: Boolean = false): Color = if (strong) DsColor.glassBorderStrong else DsColor.glassBorder

    @Composable
    fun surfaceBorderColor(): Color = DsColor.lineSoft

    @Composable
    fun lineColor(): Color = DsColor.lineStrong
}

@Composable
fun Modifier.dsShadow(
    level: DsShadowLevel = DsShadowLevel.Card,
    shape: Shape = DsShapes.card
): Modifier {
    val shadowColor = DsColor.glassShadow
    val elevation = DsElevation.levelToElevation(level)
    // For None the elevation is 0dp, so the receiver is returned unchanged and no shadow layer is
    // added.
    return if (elevation <= 0.dp) this else shadow(
        elevation = elevation,
        shape = shape,
        ambientColor = shadowColor,
        spotColor = shadowColor
    )
}

@Composable
fun Modifier.dsHighlight(
    shape: Shape,
    width: Dp = 1.dp
): Modifier {
    val isDark = DsColor.isDark
    val highlightTop = DsColor.glassHighlight
    val lineStrong = DsColor.lineStrong

    // The lambda is keyed on every value it captures, so it is rebuilt only when one of them
    // changes.
    val onDraw: ContentDrawScope.() -> Unit = remember(shape, highlightTop, isDark, lineStrong, width) {
        {
            // The content is drawn first so the highlight stroke lies on top of it.
            drawContent()
            // In dark mode the fade goes toward lineStrong instead of the highlight color.
            val highlightMid = if (isDark) lineStrong else highlightTop
            val outline = shape.createOutline(size, layoutDirection, this)
            // Highlight fades out from the top edge towards the middle of the shape
            val gradient = Brush.verticalGradient(
                0f to highlightTop,
                0.35f to highlightMid.copy(alpha = 0f),
                1f to highlightMid.copy(alpha = 0f)
            )
            drawOutline(
                outline = outline,
                brush = gradient,
                alpha = 1f,
                style = Stroke(width = width.toPx())
            )
        }
    }
    return drawWithContent(onDraw)
}
