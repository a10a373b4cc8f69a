/*
 * Bundles a shell's enter and exit parameters: start or end values for alpha, scale and slide,
 * plus durations.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * A damping ratio of 0.62 is below 1, so the default scale spring overshoots before settling.
 */
data class DsShellMotionSpec(
    val enterAlphaFrom: Float = 0f,
    val enterScaleFrom: Float = 0.92f,
    val enterSlideDp: Float = 0f,
    val enterDurationMillis: Int = 200,
    val enterScaleSpec: SpringSpec<Float> = spring(
        dampingRatio = 0.62f,
        stiffness = 520f,
    ),
    val exitAlphaTo: Float = 0f,
    val exitScaleTo: Float = 0.94f,
    val exitSlideDp: Float = 0f,
    val exitDurationMillis: Int = 160,
)
