/*
 * Decides whether a released swipe stays open or closes, updates both flags, and then animates
 * there.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** Settles swipe offset after release, either open at `-revealPx` or closed at 0. */
internal suspend fun Animatable<Float, AnimationVector1D>.settleSwipeOffset(
    revealPx: Float,
    settleSpring: SpringSpec<Float>,
    revealCrossed: MutableState<Boolean>,
    deleteCrossed: MutableState<Boolean>,
) {
    // Example: revealPx 200 gives a threshold of 96, so an offset of -120 opens to -200 and -80
    // closes to 0.
    val openThreshold = revealPx * 0.48f
    val target = if (abs(value) >= openThreshold) -revealPx else 0f
    // Flags are set before animating, so they already match the target while the spring runs.
    revealCrossed.value = target < 0f
    deleteCrossed.value = false
    animateTo(target, settleSpring)
}
