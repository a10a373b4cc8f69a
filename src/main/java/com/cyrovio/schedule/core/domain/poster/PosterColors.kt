/*
 * Packs and unpacks 0xAARRGGBB integers and does all color math on them, with no shared state. It
 * mixes channels, adjusts alpha, composites colors, computes WCAG luminance and contrast, and
 * parses and formats hex. The contrast helpers build on each other: readableOn composites through
 * over, measures the result with contrast and luminance, and falls back to bestOn when the result
 * is too faint.
 */
package com.cyrovio.schedule.core.domain.poster

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

// Pure ARGB color math. Format: 0xAARRGGBB.
internal object PosterColors {
    const val WHITE = 0xFFFFFFFF.toInt()
    const val BLACK = 0xFF000000.toInt()
    const val TRANSPARENT = 0x00000000

    /**
     * ushr keeps the alpha byte from sign-extending when the top bit is set, and the mask keeps
     * each channel within 0..255.
     */
    fun alpha(c: Int) = (c ushr 24) and 0xFF
    fun red(c: Int) = (c ushr 16) and 0xFF
    fun green(c: Int) = (c ushr 8) and 0xFF
    fun blue(c: Int) = c and 0xFF

    /**
     * Each component is masked rather than clamped, so out-of-range input wraps; for example, 256
     * packs as 0.
     */
    fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        ((a and 0xFF) shl 24) or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

    fun rgb(r: Int, g: Int, b: Int): Int = argb(0xFF, r, g, b)

    fun opaque(c: Int): Int = c or (0xFF shl 24)

    fun withAlpha(c: Int, alpha: Float): Int {
        // Alpha is clamped to 0..1 before scaling; for example, 0.5 gives 127.5, which rounds to
        // 128.
        val a = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
        return (a shl 24) or (c and 0x00FFFFFF)
    }

    fun multiplyAlpha(c: Int, factor: Float): Int {
        val current = alpha(c) / 255f
        // The factor only scales the existing alpha down; for example, alpha 200 with factor 0.5
        // becomes 100.
        return withAlpha(c, current * factor.coerceIn(0f, 1f))
    }

    fun mix(from: Int, to: Int, t: Float): Int {
        val p = t.coerceIn(0f, 1f)
        // Alpha is interpolated like the color channels; for example, red 255 to 0 at t = 0.25
        // gives 191.25, which rounds to 191.
        fun channel(a: Int, b: Int): Int = (a + (b - a) * p).roundToInt().coerceIn(0, 255)
        return argb(
            channel(alpha(from), alpha(to)),
            channel(red(from), red(to)),
            channel(green(from), green(to)),
            channel(blue(from), blue(to)),
        )
    }

    fun darken(c: Int, amount: Float): Int = mix(c, BLACK, amount)
    fun lighten(c: Int, amount: Float): Int = mix(c, WHITE, amount)

    fun luminance(c: Int): Float {
        // Converts sRGB to linear light before the channels are weighted, giving a value from 0 to
        // 1; alpha does not affect the result.
        fun linear(channel: Int): Float {
            val v = channel / 255f
            return if (v <= 0.03928f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
        }
        return 0.2126f * linear(red(c)) + 0.7152f * linear(green(c)) + 0.0722f * linear(blue(c))
    }

    /** WCAG contrast ratio, 1 (none) .. 21 (maximum). */
    fun contrast(a: Int, b: Int): Float {
        val la = luminance(a)
        val lb = luminance(b)
        // Ordering the luminances keeps the ratio at 1 or above; white against black gives 1.05 /
        // 0.05 = 21.
        val light = maxOf(la, lb)
        val dark = minOf(la, lb)
        return (light + 0.05f) / (dark + 0.05f)
    }

    /** Pick white or black, whichever reads better against [background]. */
    fun bestOn(background: Int): Int = if (contrast(WHITE, background) >= contrast(BLACK, background)) WHITE else BLACK

    /**
     * Returns [foreground] composited over [background] when that clears [minContrast];
     * otherwise white or black, whichever contrasts more with [background].
     */
    fun readableOn(foreground: Int, background: Int, minContrast: Float = 4.5f): Int {
        // Contrast is judged on the composited color, so a translucent foreground counts only as
        // strongly as it actually appears.
        val over = over(foreground, background)
        return if (contrast(over, background) >= minContrast) over else bestOn(background)
    }

    /** Composite a possibly-translucent [foreground] over [background]. */
    fun over(foreground: Int, background: Int): Int {
        val a = alpha(foreground) / 255f
        // Every result is opaque, and the background's own alpha never enters the blend.
        if (a >= 1f) return opaque(foreground)
        if (a <= 0f) return opaque(background)
        fun channel(fg: Int, bg: Int): Int = (fg * a + bg * (1f - a)).roundToInt().coerceIn(0, 255)
        return rgb(
            channel(red(foreground), red(background)),
            channel(green(foreground), green(background)),
            channel(blue(foreground), blue(background)),
        )
    }

    fun isDark(c: Int): Boolean = luminance(c) < 0.38f

    fun visible(c: Int): Boolean = alpha(c) > 0

    /** Parse "#RGB", "#RRGGBB" or "#AARRGGBB" hex; tolerant of #/no#. */
    fun parseHex(text: String, fallback: Int = BLACK): Int {
        val raw = text.trim().removePrefix("#")
        val value = raw.toLongOrNull(16) ?: return fallback
        return when (raw.length) {
            3 -> {
                // Multiplying a nibble by 17 repeats the digit; for example, "#F80" gives 255, 136
                // and 0.
                val r = (value shr 8) and 0xF
                val g = (value shr 4) and 0xF
                val b = value and 0xF
                rgb((r * 17).toInt(), (g * 17).toInt(), (b * 17).toInt())
            }
            // Six digits gain full alpha, eight digits keep their own alpha, and any other length
            // returns the fallback.
            6 -> opaque(value.toInt())
            8 -> value.toInt()
            else -> fallback
        }
    }

    /**
     * Always emits eight uppercase digits with alpha first, so parseHex("#abc") formats back as
     * "#FFAABBCC"; Locale.US keeps the digits ASCII.
     */
    fun hex(c: Int): String = "#%02X%02X%02X%02X".format(
        Locale.US,
        alpha(c), red(c), green(c), blue(c),
    )
}
