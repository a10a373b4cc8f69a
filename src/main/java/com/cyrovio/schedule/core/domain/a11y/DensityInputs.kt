/*
 * Holds the screen, font-scale and device signals that DensityPolicy.tierFor reads, plus a
 * touch-target size of 32 dp on touchpads and 48 dp otherwise.
 */
package com.cyrovio.schedule.core.domain.a11y

data class DensityInputs(
    val fontScale: Float = 1f,
    val widthDp: Float = 360f,
    val heightDp: Float = 640f,
    val isTablet: Boolean = false,
    val isLandscape: Boolean = false,
    val isTouchPad: Boolean = false,
) {
    // 最小触控目标：手机 48，TouchPad 32
    val effectiveMinTouchTargetDp: Float
        get() = if (isTouchPad) 32f else 48f
}
