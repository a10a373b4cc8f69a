/*
 * Stores a color as 0–255 red, green and blue channels with a float alpha, rejecting out-of-range
 * channels, and unpacks packed Int colors into it.
 */
package com.cyrovio.schedule.core.domain.a11y

data class Rgba(val red: Int, val green: Int, val blue: Int, val alpha: Float = 1f) {
    init {
        require(red in 0..255 && green in 0..255 && blue in 0..255) { "RGB 分量越界" }
    }

    /** 去 alpha 后的纯色 */
    val opaque: Rgb
        get() = Rgb(red, green, blue)

    companion object {
        // Ignores the top byte, so alpha keeps its default of 1.
        fun fromRgb(rgb: Int): Rgba = Rgba((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
        // Alpha comes from bits 24–31 scaled to 0–1, so a top byte of 0x80 gives 128/255 ≈ 0.50.
        fun fromArgb(argb: Int): Rgba = Rgba(
            red = (argb shr 16) and 0xFF,
            green = (argb shr 8) and 0xFF,
            blue = argb and 0xFF,
            alpha = ((argb shr 24) and 0xFF) / 255f,
        )
    }
}
