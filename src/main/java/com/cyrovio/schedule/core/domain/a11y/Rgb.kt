package com.cyrovio.schedule.core.domain.a11y

/** 不透明 sRGB 颜色（0..255 分量）；半透明色见 [Rgba]。 */
data class Rgb(val red: Int, val green: Int, val blue: Int) {
    init {
        require(red in 0..255 && green in 0..255 && blue in 0..255) { "RGB 分量越界" }
    }

    /** 同一颜色加上 [alpha] 透明度。 */
    fun withAlpha(alpha: Float): Rgba = Rgba(red, green, blue, alpha)
}
