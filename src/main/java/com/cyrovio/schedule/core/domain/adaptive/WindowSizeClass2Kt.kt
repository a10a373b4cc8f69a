/*
 * Keeps window measurements usable and derives simple metrics from them. A size that is not finite
 * or not positive falls back to a default, and the defaults used here are 360 by 640 dp. Font
 * scale is clamped to a range. Aspect ratio and the area bucket are always computed from the
 * sanitized sizes, and sizeClassDelta compares two WindowSizeClass2 values field by field.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 尺寸取值：非有限或非正数时退回 fallback（fallback 本身无效时退回 1）。 */
fun sanitizeDimension(value: Float, fallback: Float): Float {
    // Example: a NaN value with a fallback of -2 gives 1, because the fallback is checked by the
    // same rule.
    return if (value.isFinite() && value > 0f) value else fallback.takeIf { it.isFinite() && it > 0f } ?: 1f
}

/** 限制字号缩放到 [0.5, 3.0]；非有限值返回 1。 */
fun sanitizeFontScale(value: Float): Float {
    if (!value.isFinite()) return 1.0f
    return value.coerceIn(0.5f, 3.0f)
}

/** [sanitizeDimension] 的扩展写法。 */
@JvmName("sanitizeDimensionExt")
fun Float.sanitizeDimension(fallback: Float): Float = sanitizeDimension(this, fallback)

/** [sanitizeFontScale] 的扩展写法。 */
@JvmName("sanitizeFontScaleExt")
fun Float.sanitizeFontScale(): Float = sanitizeFontScale(this)

/** 横纵比（宽 / 高）。 */
fun aspectRatioOf(widthDp: Float, heightDp: Float): Float {
    val w = sanitizeDimension(widthDp, 360f)
    val h = sanitizeDimension(heightDp, 640f)
    return w / h
}

/** 按窗口面积（dp²）划分为 0–4 档。 */
fun windowAreaBucket(widthDp: Float, heightDp: Float): Int {
    val area = sanitizeDimension(widthDp, 360f) * sanitizeDimension(heightDp, 640f)
    return when {
        // The 360×640 default gives an area of 230400, which equals 480². It is therefore not
        // below the first limit, and it lands in bucket 1.
        area < 480f * 480f -> 0
        area < 720f * 750f -> 1
        area < 1200f * 700f -> 2
        area < 1440f * 750f -> 3
        else -> 4
    }
}

/** 两个尺寸分类之间的逐项差异。 */
fun sizeClassDelta(from: WindowSizeClass2, to: WindowSizeClass2): SizeClassDelta = SizeClassDelta(
    widthChanged = from.widthClass != to.widthClass,
    heightChanged = from.heightClass != to.heightClass,
    aspectChanged = from.aspectBand != to.aspectBand,
    foldChanged = from.fold.posture != to.fold.posture ||
        from.fold.hingeOrientation != to.fold.hingeOrientation,
    fontScaleChanged = kotlin.math.abs(from.fontScale - to.fontScale) > 0.01f,
)
