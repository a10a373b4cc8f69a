/*
 * Classifies a window as portrait, landscape or square by comparing its width and height.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.abs

/** 简化方向分类：宽高差在 1dp 以内视为方形 */
enum class WindowOrientation(val label: String) {
    Portrait("竖屏"),
    Landscape("横屏"),
    Square("方形");

    companion object {
        fun fromSize(widthDp: Float, heightDp: Float): WindowOrientation {
            val safeWidth = sanitizeDimension(widthDp, 360f)
            val safeHeight = sanitizeDimension(heightDp, 640f)
            val delta = safeWidth - safeHeight
            return when {
                // A delta of 0.5 gives Square, a delta of 2 gives Landscape, and a delta of -2
                // gives Portrait.
                abs(delta) <= 1f -> Square
                delta > 0f -> Landscape
                else -> Portrait
            }
        }
    }
}
