/*
 * Sizes an ARGB bitmap from the widget's dp size and display density, shrinking it to stay near
 * MAX_PIXELS. It then draws one rounded rectangle with a vertical translucent fill, a white
 * gradient outline and brighter top and bottom rims. Every size is in dp times a scale taken from
 * the final bitmap, so the radius and strokes stay in proportion after shrinking. Luminance is
 * sampled last, from the finished pixels.
 */
package com.cyrovio.schedule.compose.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Renders the widget's glass background into a bitmap and returns it together with its average luminance.
internal object AwGlass {

    /**
     * Upper bound on bitmap area in pixels; larger sizes shrink by one factor on both axes,
     * keeping the aspect ratio.
     */
    private const val MAX_PIXELS = 160_000f

    fun render(context: Context, size: AwSize, dark: Boolean, opacityPercent: Float = 0.9f): Pair<Bitmap, Double> {
        val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
        var w = (size.widthDp * density).roundToInt().coerceAtLeast(1)
        var h = (size.heightDp * density).roundToInt().coerceAtLeast(1)
        val px = w.toFloat() * h.toFloat()
        // Example: 400×200 dp at density 3 is 1200×600 = 720 000 px; s = sqrt(160 000 / 720 000) ≈
        // 0.471 gives 566×283, slightly above the cap because of rounding.
        if (px > MAX_PIXELS) {
            val s = sqrt(MAX_PIXELS / px)
            w = (w * s).roundToInt().coerceAtLeast(1)
            h = (h * s).roundToInt().coerceAtLeast(1)
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scaleX = w.toFloat() / size.widthDp
        val scaleY = h.toFloat() / size.heightDp
        val scale = min(scaleX, scaleY)

        // Uses the same width formula as the outline stroke; halving it keeps a stroke centered on
        // the path inside the bitmap (about 0.78 px at scale 1.415).
        val insetPx = (1.1f * scale).coerceAtLeast(1f) / 2f
        val rect = RectF(insetPx, insetPx, w - insetPx, h - insetPx) // half-stroke inset
        val radius = 20f * scale
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }

        // Vertical fill gradient (black when dark, white otherwise) whose alpha scales with the opacity.
        val op = opacityPercent.coerceIn(0f, 1f)
        // Tuned for opacity 0.9, which yields exactly 89 and 46; opacity 1 yields 99 and 51, and
        // opacity 0 yields nothing visible.
        val topAlpha = (89f * op / 0.9f).roundToInt().coerceIn(0, 255)
        val bottomAlpha = (46f * op / 0.9f).roundToInt().coerceIn(0, 255)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                if (dark) {
                    // Alpha in the top byte with zero RGB gives translucent black; OR-ing 0xFFFFFF
                    // below gives white.
                    intArrayOf((topAlpha shl 24), (bottomAlpha shl 24))
                } else {
                    intArrayOf((topAlpha shl 24) or 0xFFFFFF, (bottomAlpha shl 24) or 0xFFFFFF)
                },
                null,
                Shader.TileMode.CLAMP
            )
        }
        // The fill is drawn first so that the outline and rims sit on top of it.
        canvas.drawPath(path, fill)
        drawGlassHighlight(canvas, path, rect, scaleX, scaleY, dark)

        return bitmap to bitmapLuminance(bitmap)
    }

    private fun drawGlassHighlight(
        canvas: Canvas,
        path: Path,
        rect: RectF,
        scaleX: Float,
        scaleY: Float,
        dark: Boolean
    ) {
        val strokePx = (min(scaleX, scaleY) * 1.1f).coerceAtLeast(1f)
        val alpha = if (dark) 62 else 46
        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            // The outline alpha falls from full at the top to a third at 52% height, then rises to
            // half at the bottom; in dark mode this is 62, 20, 31 by integer division.
            shader = LinearGradient(
                rect.centerX(), rect.top, rect.centerX(), rect.bottom,
                intArrayOf(
                    Color.argb(alpha, 255, 255, 255),
                    Color.argb(alpha / 3, 255, 255, 255),
                    Color.argb(alpha / 2, 255, 255, 255)
                ),
                floatArrayOf(0f, 0.52f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawPath(path, outlinePaint)

        // Clips to a band 40% of the height along one edge, extended outward by strokePx so the
        // outer half of the 1.35× stroke survives, and strokes the path with white that peaks at
        // mid-width.
        fun drawEdgeGlow(top: Boolean, glowAlpha: Int) {
            val glowHeight = rect.height() * 0.4f
            // Restoring the saved clip stops the second call from being confined to the first
            // call's band.
            val saved = canvas.save()
            if (top) {
                canvas.clipRect(rect.left, rect.top - strokePx, rect.right, rect.top + glowHeight)
            } else {
                canvas.clipRect(rect.left, rect.bottom - glowHeight, rect.right, rect.bottom + strokePx)
            }
            val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = strokePx * 1.35f
                shader = LinearGradient(
                    rect.left, rect.centerY(), rect.right, rect.centerY(),
                    intArrayOf(Color.TRANSPARENT, Color.argb(glowAlpha, 255, 255, 255), Color.TRANSPARENT),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawPath(path, glow)
            canvas.restoreToCount(saved)
        }
        // Brighter rims along the top and bottom edges, fading out toward the sides.
        drawEdgeGlow(top = true, glowAlpha = if (dark) 150 else 126)
        drawEdgeGlow(top = false, glowAlpha = if (dark) 92 else 72)
    }

    // average sampled relative luminance, to pick readable text on the rendered bitmap
    fun bitmapLuminance(bitmap: Bitmap): Double {
        // A 566×283 bitmap gives steps of 47 and 35, so 13 columns by 9 rows (117 samples); widths
        // under 12 or heights under 8 step by one pixel.
        val stepX = (bitmap.width / 12).coerceAtLeast(1)
        val stepY = (bitmap.height / 8).coerceAtLeast(1)
        var sum = 0.0
        var count = 0
        var y = 0
        while (y < bitmap.height) {
            var x = 0
            while (x < bitmap.width) {
                sum += awRelativeLuminance(bitmap.getPixel(x, y))
                count++
                x += stepX
            }
            y += stepY
        }
        // The count is zero only when the width or height is zero.
        return if (count == 0) 0.5 else sum / count
    }
}
