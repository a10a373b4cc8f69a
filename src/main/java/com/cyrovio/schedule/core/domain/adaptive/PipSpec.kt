/*
 * Holds the computed picture-in-picture plan and converts between width and height using its
 * aspect ratio, raised to at least 0.1.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** Framework 可消费的 PiP 量化计划。 */
data class PipSpec(
    val allowed: Boolean,
    val aspectRatio: Float,
    val actions: List<PipAction>,
    val autoEnter: Boolean,
    val seamlessResize: Boolean,
    val hidePlaybackControls: Boolean,
    val reason: String,
) {
    val isWide: Boolean get() = aspectRatio > 1.2f
    val isTall: Boolean get() = aspectRatio < 0.8f

    /**
     * Example: width 320 at ratio 1.78 gives about 179.8; 320 is the fallback passed to
     * sanitizeDimension.
     */
    fun heightForWidth(widthDp: Float): Float = sanitizeDimension(widthDp, 320f) / aspectRatio.coerceAtLeast(0.1f)
    fun widthForHeight(heightDp: Float): Float = sanitizeDimension(heightDp, 180f) * aspectRatio.coerceAtLeast(0.1f)
}
