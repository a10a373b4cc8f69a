/*
 * Rasterizes a poster render model onto an Android Canvas. The background color goes down first,
 * then the nodes are drawn in list order, so later nodes paint over earlier ones. Each node is
 * sent to a routine for its type, and group nodes recurse into the same dispatch inside an
 * offscreen layer. All routines share one shape Paint, one text Paint and one RectF, resetting and
 * refilling them for each node, so draw holds the object's lock for the whole pass.
 */
package com.cyrovio.schedule.compose.poster

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.cyrovio.schedule.core.domain.poster.PosterBox
import com.cyrovio.schedule.core.domain.poster.PosterCircleNode
import com.cyrovio.schedule.core.domain.poster.PosterColors
import com.cyrovio.schedule.core.domain.poster.PosterFontFamily
import com.cyrovio.schedule.core.domain.poster.PosterGradientNode
import com.cyrovio.schedule.core.domain.poster.PosterGroupNode
import com.cyrovio.schedule.core.domain.poster.PosterLineCap
import com.cyrovio.schedule.core.domain.poster.PosterLineNode
import com.cyrovio.schedule.core.domain.poster.PosterNode
import com.cyrovio.schedule.core.domain.poster.PosterRectNode
import com.cyrovio.schedule.core.domain.poster.PosterRenderModel
import com.cyrovio.schedule.core.domain.poster.PosterShadowNode
import com.cyrovio.schedule.core.domain.poster.PosterTextAlign
import com.cyrovio.schedule.core.domain.poster.PosterTextNode
import com.cyrovio.schedule.core.domain.poster.PosterWeight
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * 把 [PosterRenderModel] 渲染（光栅化）到 Android [Canvas]。
 *
 * - 内部复用 [Paint] 实例，[draw] 加锁。
 */
object PosterRasterizer {

    /**
     * Shared scratch paint: every routine calls reset before configuring it, so no shader, dash or
     * stroke setting leaks from one node to the next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle reused by the rect, gradient and shadow routines; each sets it before
     * drawing.
     */
    private val rectF = RectF()

    /** 渲染整张海报（先铺底色，再按序绘制节点）。 */
    @Synchronized
    fun draw(canvas: Canvas, model: PosterRenderModel) {
        canvas.drawColor(model.background)
        model.nodes.forEach { drawNode(canvas, it) }
    }

    /**
     * Group children come back through this dispatch, so the nesting depth follows the model's
     * nesting.
     */
    private fun drawNode(canvas: Canvas, node: PosterNode) {
        when (node) {
            is PosterRectNode -> drawRect(canvas, node)
            is PosterCircleNode -> drawCircle(canvas, node)
            is PosterLineNode -> drawLine(canvas, node)
            is PosterTextNode -> drawText(canvas, node)
            is PosterGradientNode -> drawGradient(canvas, node)
            is PosterShadowNode -> drawShadow(canvas, node)
            is PosterGroupNode -> drawGroup(canvas, node)
        }
    }

    private fun drawRect(canvas: Canvas, node: PosterRectNode) {
        rectF.set(node.bounds.left, node.bounds.top, node.bounds.right, node.bounds.bottom)
        // The canvas is saved and rotated about the box center only for a nonzero angle; the flag
        // pairs the later restore with this save.
        val saved = if (node.rotationDeg != 0f) {
            canvas.save(); canvas.rotate(node.rotationDeg, node.bounds.centerX, node.bounds.centerY); true
        } else false
        node.fill?.let { fill ->
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // Setting the color also sets the paint's alpha, so alpha must be assigned afterwards.
            // For example, fill alpha 200 with node alpha 0.5 gives 100.
            paint.color = PosterColors.opaque(fill)
            paint.alpha = (PosterColors.alpha(fill) * node.alpha).toInt().coerceIn(0, 255)
            paint.shader = null
            canvas.drawRoundRect(rectF, node.cornerRadius, node.cornerRadius, paint)
        }
        // The outline is drawn after the fill so it sits on top. It is skipped when the width is
        // zero or negative.
        node.stroke?.let { stroke ->
            if (node.strokeWidth > 0f) {
                paint.reset()
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = node.strokeWidth
                paint.color = PosterColors.opaque(stroke)
                paint.alpha = (PosterColors.alpha(stroke) * node.alpha).toInt().coerceIn(0, 255)
                // Dash arrays with fewer than two entries produce no path effect, which gives a
                // solid stroke.
                paint.pathEffect = node.dash.takeIf { it.size >= 2 }?.let {
                    DashPathEffect(it.toFloatArray(), 0f)
                }
                canvas.drawRoundRect(rectF, node.cornerRadius, node.cornerRadius, paint)
            }
        }
        // Restores only when the earlier save ran, which keeps the canvas save stack balanced.
        if (saved) canvas.restore()
    }

    /**
     * Uses the same fill-then-stroke order and alpha scaling as the rectangle routine, without
     * rotation.
     */
    private fun drawCircle(canvas: Canvas, node: PosterCircleNode) {
        node.fill?.let { fill ->
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = PosterColors.opaque(fill)
            paint.alpha = (PosterColors.alpha(fill) * node.alpha).toInt().coerceIn(0, 255)
            canvas.drawCircle(node.centerX, node.centerY, node.radius, paint)
        }
        node.stroke?.let { stroke ->
            if (node.strokeWidth > 0f) {
                paint.reset()
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = node.strokeWidth
                paint.color = PosterColors.opaque(stroke)
                paint.alpha = (PosterColors.alpha(stroke) * node.alpha).toInt().coerceIn(0, 255)
                canvas.drawCircle(node.centerX, node.centerY, node.radius, paint)
            }
        }
    }

    private fun drawLine(canvas: Canvas, node: PosterLineNode) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = node.width
        paint.color = PosterColors.opaque(node.color)
        paint.alpha = (PosterColors.alpha(node.color) * node.alpha).toInt().coerceIn(0, 255)
        // The model's cap enum maps one-to-one onto Paint caps.
        paint.strokeCap = when (node.cap) {
            PosterLineCap.Butt -> Paint.Cap.BUTT
            PosterLineCap.Round -> Paint.Cap.ROUND
            PosterLineCap.Square -> Paint.Cap.SQUARE
        }
        paint.pathEffect = node.dash.takeIf { it.size >= 2 }?.let {
            DashPathEffect(it.toFloatArray(), 0f)
        }
        canvas.drawLine(node.x1, node.y1, node.x2, node.y2, paint)
    }

    private fun drawText(canvas: Canvas, node: PosterTextNode) {
        // Text uses its own paint, so typeface and alignment settings never mix with the shape
        // paint.
        textPaint.reset()
        textPaint.isAntiAlias = true
        textPaint.color = PosterColors.opaque(node.color)
        textPaint.alpha = (PosterColors.alpha(node.color) * node.alpha).toInt().coerceIn(0, 255)
        textPaint.textSize = node.sizePx
        textPaint.typeface = typeface(node.family, node.weight, node.italic)
        // Black 字重额外使用合成粗体
        if (node.weight == PosterWeight.Black) textPaint.isFakeBoldText = true else textPaint.isFakeBoldText = false
        // Letter spacing is in em units and clamped to the range -0.1 to 1.
        textPaint.letterSpacing = node.letterSpacingEm.coerceIn(-0.1f, 1f)
        // Alignment decides what anchorX means: the left edge, the center or the right edge of the
        // drawn text.
        textPaint.textAlign = when (node.align) {
            PosterTextAlign.Start -> Paint.Align.LEFT
            PosterTextAlign.Center -> Paint.Align.CENTER
            PosterTextAlign.End -> Paint.Align.RIGHT
        }
        // The rotation pivot is the node's bounds center, not the text anchor.
        val saved = if (node.rotationDeg != 0f) {
            canvas.save(); canvas.rotate(node.rotationDeg, node.bounds.centerX, node.bounds.centerY); true
        } else false
        // Draws a single run at the baseline; no wrapping happens here.
        canvas.drawText(node.text, node.anchorX, node.baselineY, textPaint)
        if (saved) canvas.restore()
    }

    private fun drawGradient(canvas: Canvas, node: PosterGradientNode) {
        rectF.set(node.bounds.left, node.bounds.top, node.bounds.right, node.bounds.bottom)
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // No paint color is set here, because the shader supplies the colors and this alpha scales
        // them.
        paint.alpha = (255 * node.alpha).toInt().coerceIn(0, 255)
        paint.shader = if (node.radial) {
            // The radius is half the larger side. For example, a 200×100 box gives a radius of
            // 100.
            RadialGradient(
                node.bounds.centerX,
                node.bounds.centerY,
                max(node.bounds.width, node.bounds.height) * 0.5f,
                node.startColor,
                node.endColor,
                Shader.TileMode.CLAMP,
            )
        } else {
            // At 0° the gradient runs from left to right across the full width; at 90° it runs
            // from top to bottom, since y grows downward. On a 200×100 box at 45°, dx ≈ 70.7 and
            // dy ≈ 35.4.
            val rad = Math.toRadians(node.angleDeg.toDouble())
            val dx = cos(rad).toFloat() * node.bounds.width * 0.5f
            val dy = sin(rad).toFloat() * node.bounds.height * 0.5f
            LinearGradient(
                node.bounds.centerX - dx,
                node.bounds.centerY - dy,
                node.bounds.centerX + dx,
                node.bounds.centerY + dy,
                node.startColor,
                node.endColor,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rectF, node.cornerRadius, node.cornerRadius, paint)
        // Clears the shader so it doesn't hold the gradient after drawing.
        paint.shader = null
    }

    private fun drawShadow(canvas: Canvas, node: PosterShadowNode) {
        // Layer count clamped to 1 through 8.
        val n = node.layers.coerceIn(1, 8)
        val baseAlpha = PosterColors.alpha(node.color)
        // 由外向内逐层叠加（衰减透明），模拟软阴影。
        for (i in n downTo 1) {
            // f runs from 1 on the outermost pass down to 1/n, so even the innermost layer grows
            // by spread/n.
            val f = i.toFloat() / n.toFloat()
            val grow = node.spread * f
            rectF.set(
                node.bounds.left + node.offsetX - grow,
                node.bounds.top + node.offsetY - grow,
                node.bounds.right + node.offsetX + grow,
                node.bounds.bottom + node.offsetY + grow,
            )
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = PosterColors.opaque(node.color)
            // With n = 4, color alpha 255 and node alpha 1, the outer layer gets 255 × 0.38 × 0.36
            // ≈ 34 and the inner layer gets 255 × 0.845 × 0.36 ≈ 77. The overlapping layers add up
            // toward the center.
            val a = baseAlpha * node.alpha * (1f - f * 0.62f) * 0.36f
            paint.alpha = a.toInt().coerceIn(0, 255)
            // The corner radius widens by half the growth, so larger layers get rounder corners.
            val radius = node.cornerRadius + grow * 0.5f
            canvas.drawRoundRect(rectF, radius, radius, paint)
        }
    }

    private fun drawGroup(canvas: Canvas, node: PosterGroupNode) {
        // A group without bounds is skipped entirely, children included.
        val b: PosterBox = node.bounds ?: return
        // The children are drawn into an offscreen layer clipped to the bounds, so the group alpha
        // applies once to the combined result rather than to each child.
        val layer = canvas.saveLayerAlpha(
            b.left, b.top, b.right, b.bottom,
            (255 * node.alpha).toInt().coerceIn(0, 255),
        )
        node.children.forEach { drawNode(canvas, it) }
        // Restores to the count returned by the save, which also drops any saves the children left
        // unbalanced.
        canvas.restoreToCount(layer)
    }

    /** 把抽象字体族 + 字重映射为 Android [Typeface]（系统字体）。 */
    private fun typeface(family: PosterFontFamily, weight: PosterWeight, italic: Boolean): Typeface {
        // Sans, serif and monospace use the system typefaces; rounded is looked up by family name.
        val base = when (family) {
            PosterFontFamily.Sans -> Typeface.SANS_SERIF
            PosterFontFamily.Serif -> Typeface.SERIF
            PosterFontFamily.Mono -> Typeface.MONOSPACE
            PosterFontFamily.Rounded -> Typeface.create("sans-serif-rounded", Typeface.NORMAL)
        }
        // Any weight at or above Bold selects the bold style; Black additionally gets fake bold in
        // drawText.
        val style = when {
            weight >= PosterWeight.Bold && italic -> Typeface.BOLD_ITALIC
            weight >= PosterWeight.Bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(base, style)
    }
}
