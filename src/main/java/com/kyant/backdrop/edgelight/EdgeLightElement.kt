package com.kyant.backdrop.edgelight

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A thin light along the edge of a glass surface: a crisp line [lightWidth] wide in [color] with a
 * softer glow [glowWidth] wide around it. [topBias] (0..1) makes the top edge brighter than the
 * bottom, as if lit from above; 0 lights every edge the same.
 */
@Immutable
data class EdgeLight(
    val color: Color,
    val lightWidth: Dp,
    val glowWidth: Dp,
    val topBias: Float = 0f,
) {
    companion object {
        /** The same light on every edge. */
        fun Uniform(color: Color, lightWidth: Dp, glowWidth: Dp): EdgeLight =
            EdgeLight(color, lightWidth, glowWidth, topBias = 0f)

        /** A card lit from above: the top edge full, the bottom edge at a third. */
        fun Card(color: Color): EdgeLight = EdgeLight(color, 0.5.dp, 1.dp, topBias = 0.66f)

        /** Course blocks are small and many, so their light is finer and more even. */
        fun CourseCard(color: Color): EdgeLight = EdgeLight(color, 0.4.dp, 0.8.dp, topBias = 0.4f)

        val default: EdgeLight = Uniform(Color.White.copy(alpha = 0.4f), 0.3.dp, 0.4.dp)
    }
}

/** True while the system is in light mode. */
@Composable
fun isSystemLightTheme(): Boolean = !isSystemInDarkTheme()

internal class EdgeLightElement(
    val shape: Shape,
    val edgeLight: () -> EdgeLight?,
) : ModifierNodeElement<EdgeLightNode>() {
    override fun create() = EdgeLightNode(shape, edgeLight)
    override fun update(node: EdgeLightNode) {
        node.shape = shape
        node.edgeLight = edgeLight
        node.invalidateDraw()
    }
    override fun equals(other: Any?): Boolean =
        other is EdgeLightElement && other.shape == shape && other.edgeLight === edgeLight
    override fun hashCode(): Int = shape.hashCode() * 31 + edgeLight.hashCode()
}

internal class EdgeLightNode(
    var shape: Shape,
    var edgeLight: () -> EdgeLight?,
) : DrawModifierNode, Modifier.Node() {
    override fun ContentDrawScope.draw() {
        drawContent()
        // Read at draw time, so a light that changes with state only redraws.
        val light = edgeLight() ?: return
        val outline = shape.createOutline(size, layoutDirection, this)
        val bottom = light.color.copy(alpha = light.color.alpha * (1f - light.topBias.coerceIn(0f, 1f)))
        val brush = Brush.verticalGradient(listOf(light.color, bottom))
        val glow = light.glowWidth.toPx()
        if (glow > 0f) drawOutline(outline, brush, alpha = 0.35f, style = Stroke(width = glow * 2f))
        val line = light.lightWidth.toPx()
        if (line > 0f) drawOutline(outline, brush, style = Stroke(width = line * 2f))
    }
}
