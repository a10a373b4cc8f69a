package com.cyrovio.schedule.core.domain.poster

fun PosterBox.normalizedBox(): PosterBox =
    PosterBox(
        left = minOf(left, right),
        top = minOf(top, bottom),
        right = maxOf(left, right),
        bottom = maxOf(top, bottom),
    )

fun posterBox(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
): PosterBox = PosterBox(x, y, x + width, y + height)

fun posterBox(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
): PosterBox = PosterBox(x, y, x + width, y + height)

internal fun Int.toEvenAtLeast(minimum: Int): Int {
    val value = coerceAtLeast(minimum)
    // Odd values round up, so the result can exceed minimum. For example, 3 with minimum 5 gives
    // 6.
    return if (value % 2 == 0) value else value + 1
}
