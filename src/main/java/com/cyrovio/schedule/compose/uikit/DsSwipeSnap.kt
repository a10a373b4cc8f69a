/*
 * Moves the swipe offset to next at once, stopping any running animation.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.snapSwipeOffset(next: Float) {
    snapTo(next)
}
