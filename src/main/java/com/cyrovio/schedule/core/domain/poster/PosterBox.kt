package com.cyrovio.schedule.core.domain.poster

/**
 * 轴对齐矩形（画布像素，左上为原点）。right/bottom 为开区间边。
 */
data class PosterBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /** 整数或混合数值坐标的便捷构造。 */
    constructor(left: Number, top: Number, right: Number, bottom: Number) :
        this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    /** 反向或空的盒面积为 0。 */
    val area: Float get() = width.coerceAtLeast(0f) * height.coerceAtLeast(0f)
    val isEmpty: Boolean get() = width <= 0f || height <= 0f
    val isFinite: Boolean get() = left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite()

    fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom

    fun contains(other: PosterBox): Boolean =
        other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom

    fun intersects(other: PosterBox): Boolean =
        left < other.right && other.left < right && top < other.bottom && other.top < bottom

    /** 与 [other] 的交集；不相交时得到一个零宽或零高的盒。 */
    fun intersection(other: PosterBox): PosterBox {
        val l = maxOf(left, other.left)
        val t = maxOf(top, other.top)
        return PosterBox(l, t, maxOf(l, minOf(right, other.right)), maxOf(t, minOf(bottom, other.bottom)))
    }

    /** 四边向内收 [dx]/[dy]（负值向外扩）。 */
    fun inset(dx: Float, dy: Float = dx): PosterBox = PosterBox(left + dx, top + dy, right - dx, bottom - dy)

    fun offset(dx: Float, dy: Float): PosterBox = PosterBox(left + dx, top + dy, right + dx, bottom + dy)

    /** 按宽度比例 [from]..[to]（0..1）切出竖条。 */
    fun horizontalSlice(from: Float, to: Float): PosterBox =
        PosterBox(left + width * from, top, left + width * to, bottom)
}
