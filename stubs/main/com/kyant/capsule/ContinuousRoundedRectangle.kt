/*
 * Stands in for com.kyant.capsule.ContinuousRoundedRectangle of io.github.kyant0:capsule, which
 * Maven Central does not serve. Written on Compose's Shape and Path.
 */
package com.kyant.capsule

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * A rounded rectangle with continuous ("squircle") corners: each corner's curve starts further
 * along the edge than a circular arc of the same radius and eases into it, so the edge's curvature
 * has no jump. The radius is capped at half the shorter side, which makes a capsule.
 */
class ContinuousRoundedRectangle(private val radius: Dp) : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        if (r <= 0f) return Outline.Rectangle(size.toRect())
        // The curve takes up to 1.28 r of each edge, limited by what the edge has to spare.
        val w = size.width
        val h = size.height
        val ex = minOf(r * EXTENT, w / 2f)
        val ey = minOf(r * EXTENT, h / 2f)
        val path = Path().apply {
            moveTo(ex, 0f)
            lineTo(w - ex, 0f)
            cubicTo(w - ex + ex * K1, 0f, w, ey - ey * K1, w, ey)
            lineTo(w, h - ey)
            cubicTo(w, h - ey + ey * K1, w - ex + ex * K1, h, w - ex, h)
            lineTo(ex, h)
            cubicTo(ex - ex * K1, h, 0f, h - ey + ey * K1, 0f, h - ey)
            lineTo(0f, ey)
            cubicTo(0f, ey - ey * K1, ex - ex * K1, 0f, ex, 0f)
            close()
        }
        return Outline.Generic(path)
    }

    override fun equals(other: Any?): Boolean = other is ContinuousRoundedRectangle && other.radius == radius
    override fun hashCode(): Int = radius.hashCode()
    override fun toString(): String = "ContinuousRoundedRectangle(radius=$radius)"

    private companion object {
        const val EXTENT = 1.28f
        // Control points close to the corner give the slow-starting, continuous bend.
        const val K1 = 0.64f
    }
}

private fun Size.toRect() = androidx.compose.ui.geometry.Rect(0f, 0f, width, height)
