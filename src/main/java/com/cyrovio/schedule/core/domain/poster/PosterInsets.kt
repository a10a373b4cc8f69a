package com.cyrovio.schedule.core.domain.poster

import kotlin.math.roundToInt

/** 四边留白（px），顺序与 CSS 相同：上、右、下、左。 */
data class PosterInsets(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int,
) {
    val horizontal: Int get() = left + right
    val vertical: Int get() = top + bottom
    val isEmpty: Boolean get() = top <= 0 && right <= 0 && bottom <= 0 && left <= 0

    fun scaled(factor: Float): PosterInsets = PosterInsets(
        (top * factor).roundToInt(),
        (right * factor).roundToInt(),
        (bottom * factor).roundToInt(),
        (left * factor).roundToInt(),
    )

    companion object {
        val zero = PosterInsets(0, 0, 0, 0)
        fun all(value: Int) = PosterInsets(value, value, value, value)
        fun symmetric(horizontal: Int, vertical: Int) = PosterInsets(vertical, horizontal, vertical, horizontal)
    }
}
