/*
 * Holds a shell's mounted and closing flags plus its alpha, scale and slide animatables; only code
 * in this module can construct it.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

class DsShellController internal constructor(
    val mounted: Boolean,
    val closing: Boolean,
    internal val alphaAnim: Animatable<Float, AnimationVector1D>,
    internal val scaleAnim: Animatable<Float, AnimationVector1D>,
    internal val slideAnim: Animatable<Float, AnimationVector1D>,
)
